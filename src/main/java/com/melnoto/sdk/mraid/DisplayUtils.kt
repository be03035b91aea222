/*
 * Converts between dp and px using the context's display density; pxToDp rounds to the nearest
 * whole dp.
 */
package com.melnoto.sdk.mraid

import android.content.Context

object DisplayUtils {
    fun dpToPx(dp: Float, context: Context): Float = dp * context.resources.displayMetrics.density

    fun pxToDp(px: Int, context: Context): Int = Math.round(px / context.resources.displayMetrics.density)
}
