/*
 * Handles a click message from the fullscreen creative, whose text is the target URL. The click is
 * broadcast before the URL is opened, so it is reported even when no installed app can open the
 * URL.
 */
package com.melnoto.sdk.fullscreen

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.melnoto.sdk.internal.adformats.fullscreen.RTBFullscreenActivity
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.mraid.MessageListener

/** A click in the creative: RTBFullscreenAd hears "MRAID_AD_CLICKED" and the URL is opened. */
class AdClickListener(private val activity: RTBFullscreenActivity) : MessageListener {
    override fun onMessage(message: String) {
        activity.sendBroadcast(Intent("MRAID_AD_CLICKED"))
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(message)))
        } catch (e: ActivityNotFoundException) {
            // Opening is skipped and logged here, but the broadcast above has already gone out.
            RtbLog.e(activity.tagSupplier, "No activity to open $message")
        }
    }
}
