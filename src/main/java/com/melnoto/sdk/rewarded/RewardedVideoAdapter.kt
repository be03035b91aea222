/*
 * Forwards each video playback callback to an optional VideoListener, and turns load errors into a
 * log entry plus a failure callback on the PresenterListener. Video events reach nothing until
 * videoListener is assigned.
 */
package com.melnoto.sdk.rewarded

import android.util.Log
import android.content.Context
import com.melnoto.sdk.l0.ErrorCode
import com.melnoto.sdk.l0.ErrorException
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.presenter.RewardedPresenterDecorator
import com.melnoto.sdk.video.VideoListener

internal class RewardedVideoAdapter(val context: Context, val adListener: PresenterListener) :
    VideoListener {

    val logTag = LogTag { TAG }

    var adController: RewardedPresenterDecorator? = null
    var isLoaded = false
    var lastEventTime: Long = -1L
    /**
     * When null, every video callback is silently dropped, since each override uses a safe call.
     */
    var videoListener: VideoListener? = null

    override fun onVideoStarted() {
        videoListener?.onVideoStarted()
    }

    override fun onVideoDismissed(reason: Int) {
        videoListener?.onVideoDismissed(reason)
    }

    override fun onVideoFinished() {
        videoListener?.onVideoFinished()
    }

    override fun onVideoError(progressPercentage: Int) {
        videoListener?.onVideoError(progressPercentage)
    }

    override fun onVideoSkipped() {
        videoListener?.onVideoSkipped()
    }

    /**
     * Picks the log level from the error code alone: WARNING logs at warn, and any other code logs
     * at error.
     */
    fun handleError(error: ErrorException) {
        // This error code is only logged as a warning, every other one as an error
        if (error.errorCode == ErrorCode.WARNING) {
            // The check skips building the message when that level is off.
            if (RtbLog.isLoggable(Log.WARN)) {
                RtbLog.log(Log.WARN, RtbLog.format(logTag, "Error: ${error.message}"))
            }
        } else {
            if (RtbLog.isLoggable(Log.ERROR)) {
                RtbLog.log(Log.ERROR, RtbLog.format(logTag, "Error: ${error.message}"))
            }
        }
        // Runs after either branch, so the listener hears of the failure even when the chosen log
        // level is switched off.
        adListener.onRewardedLoadFailed(error)
    }

    private companion object {
        /**
         * Supplies the tag text that logTag reads.
         */
        val TAG = "GraviteRewardedAd"
    }

}
