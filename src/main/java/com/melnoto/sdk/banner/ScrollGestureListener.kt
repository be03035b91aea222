/*
 * GestureDetector listener in which only onScroll is overridden; every other gesture keeps the
 * SimpleOnGestureListener defaults.
 */
package com.melnoto.sdk.banner

import android.view.GestureDetector
import android.view.MotionEvent

internal class ScrollGestureListener : GestureDetector.SimpleOnGestureListener() {

    // Consumes every scroll gesture.
    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        return true
    }
}
