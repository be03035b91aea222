package com.melnoto.sdk.endcard

import com.melnoto.sdk.mraid.MessageListener

/**
 * Playback events of a video end card, read from the messages of its page.
 */
internal interface AdPlaybackListener : MessageListener {
    fun onComplete()
    fun onSkip()
    fun onStarted(muted: Boolean)
    fun onFirstQuartile()
    fun onMidpoint()
    fun onThirdQuartile()

    /**
     * Messages must match exactly, case included. Any other message is ignored and produces no
     * callback.
     */
    override fun onMessage(message: String) {
        when (message) {
            "start" -> onStarted(false)
            "startMuted" -> onStarted(true)
            "firstQuartile" -> onFirstQuartile()
            "midpoint" -> onMidpoint()
            "thirdQuartile" -> onThirdQuartile()
            "complete" -> onComplete()
            "skip" -> onSkip()
        }
    }
}
