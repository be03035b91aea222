package com.melnoto.sdk.mraid

import android.view.GestureDetector
import android.view.MotionEvent

/**
 * Gesture listener that consumes scroll events.
 */
internal class ScrollGestureListener : GestureDetector.SimpleOnGestureListener() {
    /**
     * Returning true consumes every scroll, so the view beneath does not scroll.
     */
    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float,
    ): Boolean {
        // The base class returns false and lets normal scroll handling handle this.
        // We're ignoring it instead.
        return true
    }
}
