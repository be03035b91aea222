/*
 * Runs the close-button countdown for an AdPresenter. Each tick shows elapsed and total time on
 * the slot's countdown view. At finish it hides that view, then either enables the activity's
 * close button or shows the skip view, depending on presenter.skipEnabled.
 */
package com.melnoto.sdk.banner

import android.view.View
import com.melnoto.sdk.helpers.PausableCountdown

class CloseButtonTimer internal constructor(private val presenter: AdPresenter, countDownInterval: Long) :
    PausableCountdown(countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        // A tick needs adSlot to be set and throws if it is null, whereas onFinish just returns.
        val slot = presenter.adSlot!!

        val countdownView = slot.countdownView
        countdownView?.let {
            val time = millisUntilFinished.toInt()
            val skip = presenter.closeButtonPosition
            // Elapsed is closeButtonPosition minus time remaining, so a position of 5000 with 3000
            // left gives update(2000, 5000).
            it.update(skip - time.toLong(), skip.toLong())
        }
    }

    override fun onFinish() {
        val slot = presenter.adSlot ?: return
        val showSkip = presenter.skipEnabled
        val view: View? = slot.countdownView
        // Hide the countdown view, then reveal the close or the skip button.
        view?.let {
            // Both reveal branches sit inside this let, so with no countdown view neither the
            // close nor the skip button is shown.
            it.visibility = View.GONE
            // skipEnabled is nullable and must be set by now, otherwise this throws.
            if (!showSkip!!) {
                val activity = slot.activity
                activity?.let { activity ->
                    activity.closeButtonLayout?.let {
                        it.setCloseVisible(true)
                        it.setOnCloseListener(activity.closeListener)
                        // Closing is enabled only when the activity has a closeButtonLayout.
                        activity.closeEnabled = true
                    }
                }
            } else {
                // Reveal skip button instead.
                slot.skipView?.let {
                    it.visibility = View.VISIBLE
                    it.isClickable = true
                }
            }
        }
    }
}
