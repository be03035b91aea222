package com.melnoto.sdk.screen

import android.content.Context
import android.graphics.Point

/**
 * A screen size in pixels.
 */
data class ScreenSize(val width: Int, val height: Int) {
    companion object {
        /** The display's size in pixels, from the context's display metrics. */
        fun pixelSize(context: Context): Point {
            val metrics = context.resources.displayMetrics
            // The metrics follow the current orientation, so width and height swap when the device
            // rotates.
            return Point(metrics.widthPixels, metrics.heightPixels)
        }
    }
}
