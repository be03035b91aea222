package com.melnoto.sdk.image

import android.view.GestureDetector
import android.view.MotionEvent

/**
 * Ignore all scrolls inside this gesture detector.
 */
internal class ScrollConsumingListener : GestureDetector.SimpleOnGestureListener() {
    /**
     * Returning true marks every scroll as consumed.
     */
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return true
    }
}
