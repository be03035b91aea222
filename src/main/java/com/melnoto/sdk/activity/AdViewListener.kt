package com.melnoto.sdk.activity

import android.view.View

/**
 * Shows the activity's video once its playback has started.
 */
class AdViewListener(private val activity: AdContext) {
    fun onPlaybackStarted() {
        // The video layer is created invisible in AdContext.onCreate; this is where it first
        // appears.
        activity.contentView?.visibility = View.VISIBLE
    }
}
