package com.melnoto.sdk.timer

/**
 * Hears a CountdownTimer: onTick with the time left while it runs, then onComplete once at the end.
 */
interface TickListener {
    /**
     * Called on the main thread; millisUntilFinished is always above 0.
     */
    fun onTick(millisUntilFinished: Long)

    fun onComplete()
}
