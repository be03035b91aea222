package com.melnoto.sdk.endcard

/**
 * Events of an end card (and of its page), each with the card's mute state where it has one.
 */
interface EndCardListener {
    /**
     * Every method has an empty default, so an implementer overrides only the events it needs.
     * Mute values are nullable to match the view's own mute state.
     */
    fun onReady(muted: Boolean?) {}
    fun onStarted(muted: Boolean?) {}
    fun onFailed(muted: Boolean?) {}
    fun onClick(url: String?, muted: Boolean?) {}
    fun onClose(muted: Boolean?) {}
    fun onSkip() {}
    fun onComplete() {}
    fun onCollapsed(success: Boolean) {}
    fun onExpanded(muted: Boolean?) {}
    fun onFirstQuartile() {}
    fun onMidpoint() {}
    fun onThirdQuartile() {}
    fun onEndCardShown(muted: Boolean?) {}
    fun onEndCardStarted(muted: Boolean?) {}
    fun onEndCardDismissed(muted: Boolean?) {}
    fun handleMessage(message: String, muted: Boolean?) {}
    fun onVisibilityChanged(name: String?, visible: Boolean?) {}
    fun onFinished() {}
    fun onMuteChanged(muted: Boolean?) {}
    fun onOverlayChanged(visible: Boolean?) {}
    fun onSkipChanged(skippable: Boolean?) {}
    fun onReplayChanged(replay: Boolean?) {}
}
