/*
 * Reads the screen's pixel width and height and the display density from the application context
 * when an instance is created.
 */
package com.melnoto.sdk.mraid

import android.content.Context
import com.melnoto.sdk.screen.ScreenSize

class ViewportSetup(context: Context) {

    init {
        val appContext: Context = context.applicationContext

        val screen = ScreenSize.pixelSize(appContext)
        val viewportWidth = Integer.toString(screen.x)
        val viewportHeight = Integer.toString(screen.y)
        val scale = appContext.resources.displayMetrics.density
    }
}
