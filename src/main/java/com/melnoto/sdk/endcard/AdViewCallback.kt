package com.melnoto.sdk.endcard

import com.melnoto.sdk.mraid.ViewCallback

/**
 * A callback for handling the end card view
 *
 * @param adView for which this callback works.
 */
internal class AdViewCallback(private val adView: EndCardView) : ViewCallback {

    override fun onShown() {
        adView.listener?.apply {
            onEndCardShown(adView.isMuted)
            onEndCardStarted(adView.isMuted)
        }

        val drawListener = DrawListener(adView)
        // The listener is added to the video view's observer, but removeDrawListener removes it
        // from the iframe container's observer.
        adView.videoView!!.viewTreeObserver.addOnDrawListener(drawListener)
    }

    override fun onDismissed() {
        adView.listener?.onEndCardDismissed(adView.isMuted)
    }

    override fun onCleared() {
        // Nothing to do.
    }
}
