package com.melnoto.sdk.tracking

import android.view.View
import android.view.ViewTreeObserver
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog

/**
 * Logs the stat event once the view is about to be drawn for the first time, then removes itself.
 */
class PreDrawListener(private val view: View, private val hitStatEvent: String) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Removed before logging, so the event is logged only for the first frame.
        view.viewTreeObserver.removeOnPreDrawListener(this)
        RtbLog.d(LogTag { "PreDrawListener" }) { "Shown: $hitStatEvent" }
        // True lets this frame draw; false would cancel it.
        return true
    }
}
