package com.melnoto.sdk.fullscreen

import android.view.View
import com.melnoto.sdk.internal.adformats.fullscreen.RTBFullscreenActivity
import java.util.TimerTask

/**
 * Runs on the Timer's thread after the close button delay and shows the native close button on the
 * UI thread, unless by then the creative uses its own close and the native one is not forced.
 */
class CloseButtonTask(private val activity: RTBFullscreenActivity) : TimerTask() {
    override fun run() {
        // A TimerTask runs on the timer's thread, so the view changes are posted to the UI thread.
        activity.runOnUiThread {
            val adView = activity.adView ?: return@runOnUiThread
            if (adView.useCustomClose && !activity.forceNativeCloseButton) return@runOnUiThread
            activity.closeButton?.let {
                it.visibility = View.VISIBLE
                // bringToFront keeps the button above views added after it.
                it.bringToFront()
            }
        }
    }
}
