package com.melnoto.sdk.video

/**
 * Playback events of a rewarded video.
 */
internal interface VideoListener {
    fun onVideoStarted()

    fun onVideoFinished()

    fun onVideoDismissed(progressPercentage: Int)

    fun onVideoSkipped()

    /**
     * Has an empty default body, so implementers may leave it out.
     */
    fun onVideoError(progressPercentage: Int) {}
}
