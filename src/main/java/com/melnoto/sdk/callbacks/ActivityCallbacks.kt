package com.melnoto.sdk.callbacks

import com.melnoto.sdk.activity.AdContext

/**
 * What the ad controller asks of the activity that shows the ad.
 */
interface ActivityCallbacks {
    /**
     * The video ended or failed: the close button appears and the ad may be closed.
     */
    fun onPlaybackEnded() {
        // Activities that are not an AdContext get no close button.
        val activity = this as? AdContext ?: return
        // Without a close layout, closeEnabled stays unchanged.
        activity.closeButtonLayout?.let {
            it.setCloseVisible(true)
            it.setOnCloseListener(activity.closeListener)
            activity.closeEnabled = true
        }
    }
}
