package com.melnoto.sdk.vast2

import android.util.Log
import android.view.View
import com.melnoto.sdk.banner.PlayerState
import com.melnoto.sdk.banner.StateListener
import com.melnoto.sdk.common.Constants

/**
 * Plays or pauses the video as the video view's visibility changes.
 *
 * @property controller Reference to the [AdSlot] managing the video.
 */
internal class VisibilityListener(
    private val controller: AdSlot
) : StateListener {

    /**
     * Called when the video view's visibility changes.
     *
     * @param visibility The view's visibility (View.VISIBLE, INVISIBLE or GONE).
     */
    override fun setPlaybackState(visibility: Int) {
        // Any failure, including a null presenter or observers hitting the !! operators, is logged
        // and swallowed, so a state change never crashes the caller.
        try {
            // A visible view resumes playback, anything else pauses it
            if (visibility == View.VISIBLE) {
                // Playback is handled before observers are notified, so listeners see RESUMED only
                // after play was requested.
                controller.presenter!!.handlePlay()
                controller.observers!!.notifyStateChange(PlayerState.RESUMED)
            } else {
                controller.presenter!!.handlePause()
                controller.observers!!.notifyStateChange(PlayerState.PAUSED)
            }
        } catch (ex: Exception) {
            // The message keeps the tag createVisibilityListener, which is the name shown in logs.
            Constants.logger.loge(controller.logTag) { "ViewControllerVast.createVisibilityListener: Log: ${Log.getStackTraceString(ex)}" }
        }
    }
}
