package com.melnoto.sdk.fullscreen

import com.melnoto.sdk.internal.adformats.fullscreen.RTBFullscreenActivity
import com.melnoto.sdk.mraid.ViewCallback

/** Ends the fullscreen activity when its MRAID view fails, loses its renderer or is closed by the creative. */
class AdEventListener(private val activity: RTBFullscreenActivity) : ViewCallback {
    /**
     * All three events end the same way: the activity dismisses the ad.
     */
    override fun onFailed() {
        activity.dismissAd()
    }

    override fun onRenderProcessGone() {
        activity.dismissAd()
    }

    override fun onDismissed() {
        activity.dismissAd()
    }
}
