package com.melnoto.sdk.mraid

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View

/*
    This class periodically calculates the percentage of the view that is on screen and notifies the
    AdviewController of changes.
 */
class ViewabilityTracker(
    private val delegate: (percent: Int) -> Unit,
    view: AdViewController,
) {

    /**
     * Polls on the creating thread's looper, or the main looper if that thread has none.
     */
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val pollTask: Runnable = Runnable { poll() }
    private var view: AdViewController? = view
    private var lastPercent: Int = 0

    init {
        handler.postDelayed(pollTask, POLL_PERIOD_MILLIS)
    }

    fun getPercentageVisibleOnScreen(): Int {
        val view = this.view
        val r = Rect()
        // Returns 0 when the view is cleared, not visible, off screen, or has zero size. Example:
        // 100x50 view with 100x25 on screen gives 2500*100/5000 = 50.
        return if (view != null && view.visibility == View.VISIBLE && view.getGlobalVisibleRect(r)) {
            val visibleArea = r.height().toLong() * r.width().toLong()
            val totalArea = view.height.toLong() * view.width.toLong()
            if (totalArea > 0) ((100 * visibleArea) / totalArea).toInt() else 0
        } else {
            0
        }
    }

    // periodically check if the view is currently on screen
    private fun poll() {
        val percent = getPercentageVisibleOnScreen()
        // The delegate hears only changes, so a steady percentage is reported once.
        if (lastPercent != percent) {
            lastPercent = percent
            delegate(percent)
        }
        // Reschedules itself every 250 ms until stop() is called.
        handler.postDelayed(pollTask, POLL_PERIOD_MILLIS)
    }

    // Ends the polling and clears the view, once the ad view is destroyed.
    fun stop() {
        handler.removeCallbacks(pollTask)
        view = null
    }

    companion object {
        private const val POLL_PERIOD_MILLIS = 250L
    }
}
