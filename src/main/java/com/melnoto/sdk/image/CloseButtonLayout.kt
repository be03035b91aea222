/*
 * Hosts one close button in a full-screen frame and routes its taps to the ad's close logic.
 * setCloseVisible and setCloseSize rebuild layout params from closePosition and closeSize each
 * time they re-add the button, so position and size should be set first. A tap plays a click, then
 * either finishes the ad after sending a CLOSE event or, for a rewarded ad not yet closable, swaps
 * the slot's content for the presenter's close controls.
 */
package com.melnoto.sdk.image

import android.view.SoundEffectConstants
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.melnoto.sdk.R
import com.melnoto.sdk.factory.ButtonFactory
import com.melnoto.sdk.activity.AdContext
import com.melnoto.sdk.mraid.DisplayUtils
import com.melnoto.sdk.rewarded.TrackingEvent
import java.util.Random

internal class CloseButtonLayout(context: AdContext) : FrameLayout(context, null, 0) {

    fun setOnCloseListener(closeListener: CloseListener?) {
        this.closeListener = closeListener
    }

    fun setClosePosition(position: ClosePosition?) {
        if (position != null) {
            // RANDOM draws uniformly from all ClosePosition values and sets no padding.
            if (position === ClosePosition.RANDOM) {
                val random = Random()
                closePosition = ClosePosition.values()[random.nextInt(ClosePosition.values().size)]
            } else if (position === ClosePosition.TOP_RIGHT) {
                // Both values convert 0 dp, so TOP_RIGHT leaves the button with zero padding on
                // every side.
                val paddingRight = DisplayUtils.dpToPx(0f, context).toInt()
                val paddingEnd = DisplayUtils.dpToPx(0f, context).toInt()
                closePosition = position
                closeButton.setPadding(paddingEnd, paddingEnd, paddingRight, paddingRight)
            } else {
                closePosition = position
            }
        }
    }

    fun setCloseVisible(visible: Boolean) {
        closeButton.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            val layoutParams: FrameLayout.LayoutParams
            val size = closeSize

            // A size from setCloseSize switches to the small-button id with 8 dp margins;
            // otherwise a 50 dp square with no margins is used.
            if (size != null) {
                layoutParams = FrameLayout.LayoutParams(size, size)
                closeButton.id = R.id.rtbsdk_button_fullscreen_close_small
                val margin = DisplayUtils.dpToPx(8f, context).toInt()
                layoutParams.setMargins(margin, margin, margin, margin)
            } else {
                val defaultSize = DisplayUtils.dpToPx(50f, context).toInt()
                layoutParams = FrameLayout.LayoutParams(defaultSize, defaultSize)
            }

            layoutParams.gravity = closePosition.gravity
            // Removing and re-adding applies the new params and gravity; hiding the button skips
            // this and keeps the old layout.
            removeView(closeButton)
            addView(closeButton, layoutParams)
        }
    }

    fun setCloseSize(size: Int) {
        // Stored in pixels, so a later setCloseVisible reuses this size instead of the 50 dp
        // default.
        closeSize = DisplayUtils.dpToPx(size.toFloat(), context).toInt()
        val layoutParams = FrameLayout.LayoutParams(closeSize!!, closeSize!!).apply {
            gravity = closePosition.gravity
        }
        removeView(closeButton)
        addView(closeButton, layoutParams)
    }

    @JvmField
    val closeButton: Button = ButtonFactory.create(context)
    @JvmField
    var closePosition: ClosePosition = ClosePosition.TOP_RIGHT
    @JvmField
    var closeListener: CloseListener? = null
    @JvmField
    var closeSize: Int? = null

    companion object {
        private fun handleClose(closeLayout: CloseButtonLayout, view: View?) {
            closeLayout.playSoundEffect(SoundEffectConstants.CLICK)
            val listener = closeLayout.closeListener
            if (listener != null) {
                val adContext = listener.adContext
                val broadcaster = adContext.rewardedBroadcaster
                // Without a listener or a rewarded broadcaster, the tap only plays the click
                // sound.
                if (broadcaster != null) {
                    val rewarded = adContext.rewarded
                    // Non-rewarded ads close on any tap; rewarded ones only once canClose is set,
                    // with the end card hidden before finishing.
                    if (!rewarded || adContext.canClose) {
                        val controller = adContext.adController
                        if (rewarded) controller!!.presenter?.hideEndCard()
                        broadcaster.send(TrackingEvent.CLOSE)
                        adContext.finishing = true
                        adContext.finish()
                    } else {
                        val controller = adContext.adController!!
                        val presenter = controller.presenter
                        if (presenter != null) {
                            presenter.adSlot!!.placeholder?.visibility = View.GONE
                            presenter.adSlot.imageView?.visibility = View.GONE
                            presenter.showCloseControls(true)
                            presenter.closeAllowed = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs after the property initializers above, so closeButton already exists; setCloseVisible
     * may later replace this id.
     */
    init {
        closeButton.id = R.id.rtbsdk_button_fullscreen_close
        closeButton.setOnClickListener { view ->
            handleClose(this, view)
        }
    }
}
