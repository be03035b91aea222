/*
 * Counts down on the main looper, measuring the time left against elapsedRealtime on every tick
 * rather than counting ticks, so a late post does not push the finish back. start arms it, pause
 * saves what is left, and resume sets a new end time from that saved amount.
 */
package com.melnoto.sdk.helpers

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * A pausable countdown on the main looper: onTick with the time left every countDownInterval ms,
 * onFinish when the time is up.
 */
abstract class PausableCountdown(private val countDownInterval: Long) {
    private val handler = Handler(Looper.getMainLooper())
    private var endTime = 0L
    private var remaining = 0L
    private var running = false
    private var paused = false

    abstract fun onTick(millisUntilFinished: Long)

    abstract fun onFinish()

    private val tick = object : Runnable {
        override fun run() {
            if (!running || paused) return
            // Each tick reposts after min(left, countDownInterval): with 250 ms left and a 1000 ms
            // interval, the next run comes 250 ms later and finishes.
            val left = endTime - SystemClock.elapsedRealtime()
            if (left <= 0) {
                running = false
                onFinish()
            } else {
                onTick(left)
                handler.postDelayed(this, minOf(left, countDownInterval))
            }
        }
    }

    /**
     * stop clears any tick already posted, so a restart never runs two chains at once.
     */
    fun start(millisInFuture: Long): PausableCountdown {
        stop()
        running = true
        paused = false
        endTime = SystemClock.elapsedRealtime() + millisInFuture
        handler.post(tick)
        return this
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }

    fun pause() {
        if (running && !paused) {
            paused = true
            remaining = endTime - SystemClock.elapsedRealtime()
            handler.removeCallbacks(tick)
        }
    }

    fun resume() {
        if (running && paused) {
            paused = false
            endTime = SystemClock.elapsedRealtime() + remaining
            handler.post(tick)
        }
    }
}
