package com.melnoto.sdk.banner

import android.view.View
import com.melnoto.sdk.helpers.Overlay
import com.melnoto.sdk.internal.vast.rewarded.activity.VastRewardedActivity

class CloseButtonTimer internal constructor(private val presenter: AdPresenter, countDownInterval: Long) :
    Overlay(countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        // Throws if the slot was detached before this tick.
        val caller = presenter.adSlot!!

        val overlay = caller.view
        overlay?.let {
            val time = millisUntilFinished.toInt()
            val skip = presenter.videoPosition
            // Shows the video position minus the time left, e.g. 15000 - 5000 = 10000 of 15000.
            it.update(skip - time.toLong(), skip.toLong())
        }
    }

    override fun onFinish() {
        // Unlike onTick, a detached slot is simply ignored here.
        val caller = presenter.adSlot ?: return
        val delayCloseButton = presenter.skipEnabled
        val view: View? = caller.view
        // Hide the countdown view, then reveal the close or the skip button.
        view?.let {
            it.visibility = View.GONE
            // Throws if skipEnabled is null.
            if (!delayCloseButton!!) {
                val activity = caller.activity
                activity?.let { activity ->
                    val room = (activity as VastRewardedActivity)
                    room.closeButtonLayout?.let {
                        it.setCloseVisible(true)
                        it.setOnCloseListener(room.closeListener)
                        room.closeEnabled = true
                    }
                }
            } else {
                // Reveal skip button instead.
                caller.skipView?.let {
                    it.visibility = View.VISIBLE
                    caller.skipView!!.isClickable = true
                }
            }
        }
    }
}
