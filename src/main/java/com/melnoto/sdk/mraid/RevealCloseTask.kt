package com.melnoto.sdk.mraid

import android.view.View
import com.melnoto.sdk.timer.TickListener

/** Shows the close region once the close delay has run out. */
internal class RevealCloseTask(private val controller: AdViewController) : TickListener {
    override fun onTick(millisUntilFinished: Long) {
    }

    override fun onComplete() {
        // The countdown has ended, so the controller stops holding it.
        controller.closeViewCountdown = null
        controller.closeView?.let {
            it.visibility = View.VISIBLE
            // Raised above its siblings so the creative cannot cover the close region.
            it.bringToFront()
        }
    }
}
