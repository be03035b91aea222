/*
 * Gesture listener whose onScroll reports every scroll as handled, so a GestureDetector using it
 * consumes scrolls.
 */
package com.melnoto.sdk.endcard

import android.view.GestureDetector
import android.view.MotionEvent

/**
 * Gesture listener that consumes all scroll gestures
 */
internal class ScrollIgnoringGestureListener: GestureDetector.SimpleOnGestureListener() {
    /**
     * Returns true whatever the distances, marking the scroll consumed.
     */
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return true
    }
}
