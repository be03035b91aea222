package com.melnoto.sdk.vast2

import android.util.Log
import com.melnoto.sdk.banner.PlayerState
import com.melnoto.sdk.banner.StateListener
import com.melnoto.sdk.common.Constants

/**
 * Listener for state changes of the video player.
 *
 * @property controller Reference to the [AdSlot] managing the video.
 */
internal class VisibilityListener constructor(
    private val controller: AdSlot
) : StateListener {

    /**
     * Called when the playback state changes.
     *
     * @param state The new playback state (e.g., playing, paused).
     */
    override fun setPlaybackState(state: Int) {
        // Any failure, including a null presenter or observers hitting the !! operators, is logged
        // and swallowed, so a state change never crashes the caller.
        try {
            // 0 means playback is resumed, anything else pauses it
            if (state == 0) {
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
