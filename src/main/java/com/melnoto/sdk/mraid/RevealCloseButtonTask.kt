package com.melnoto.sdk.mraid

import android.view.View
import com.melnoto.sdk.timer.TickListener

/** Shows the owner's native close button, if it registered one, once the close delay has run out. */
internal class RevealCloseButtonTask(private val controller: AdViewController) : TickListener {
    override fun onTick(millisUntilFinished: Long) {
    }

    override fun onComplete() {
        // The countdown has ended, so the controller stops holding it.
        controller.closeButtonCountdown = null
        controller.closeButton?.let {
            it.visibility = View.VISIBLE
            // Raised above its siblings so the creative cannot cover the button.
            it.bringToFront()
        }
    }
}
