package com.melnoto.sdk.timer

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock

/**
 * Counts totalMs down on the main looper: the listener hears onTick at once and then every
 * intervalMs (the last wait is cut to what is left), and onComplete when the time is up.
 *
 * Owners pause it from outside by saving remaining and setting paused (the tick loop then stops),
 * and resume it by setting endTime, clearing paused and sending message 1 to handler.
 */
class CountdownTimer(
    private val totalMs: Long,
    private val listener: TickListener,
    private val intervalMs: Long
) {
    /** elapsedRealtime at which the countdown ends. */
    @Volatile
    var endTime = 0L

    /** Time left, saved by whoever pauses the timer. */
    @Volatile
    var remaining = totalMs

    @Volatile
    var paused = false

    @Volatile
    private var cancelled = false

    /**
     * Runs on the main looper, so the listener is always called on the main thread.
     */
    val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Ticks still queued after cancel, pause or completion are dropped here.
            if (msg.what != MSG_TICK || cancelled || paused) return
            // One tick loop at a time, even when a resume message arrives while a tick is queued.
            removeMessages(MSG_TICK)
            // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes.
            val left = endTime - SystemClock.elapsedRealtime()
            if (left <= 0) {
                // Marks the loop over so onComplete fires once.
                cancelled = true
                listener.onComplete()
            } else {
                listener.onTick(left)
                // E.g. 2500ms left with a 1000ms interval waits 1000ms; 400ms left waits 400ms,
                // then completes.
                sendMessageDelayed(obtainMessage(MSG_TICK), minOf(left, intervalMs))
            }
        }
    }

    fun start(): CountdownTimer {
        cancelled = false
        paused = false
        // A restart always begins again from the full totalMs.
        remaining = totalMs
        endTime = SystemClock.elapsedRealtime() + totalMs
        handler.sendMessage(handler.obtainMessage(MSG_TICK))
        return this
    }

    fun cancel() {
        cancelled = true
        handler.removeMessages(MSG_TICK)
    }

    private companion object {
        const val MSG_TICK = 1
    }
}
