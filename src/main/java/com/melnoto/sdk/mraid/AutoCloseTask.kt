package com.melnoto.sdk.mraid

import com.melnoto.sdk.timer.TickListener

/** Closes the ad when the auto close delay has run out, as if the creative had called mraid.close(). */
internal class AutoCloseTask(private val controller: AdViewController) : TickListener {
    /**
     * Ticks are ignored; only completion closes.
     */
    override fun onTick(millisUntilFinished: Long) {
    }

    override fun onComplete() {
        controller.close()
    }
}
