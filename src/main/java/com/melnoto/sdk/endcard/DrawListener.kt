package com.melnoto.sdk.endcard

import android.view.ViewTreeObserver
import android.widget.FrameLayout

/**
 * Draw listener that removes itself after a draw and lets a collapsed video view of an end card fill its parent
 *
 * @param adView whose views this listener works on.
 */
internal class DrawListener(private val adView: EndCardView): ViewTreeObserver.OnDrawListener {
    override fun onDraw() {
        // Removal is posted rather than done here, since this runs inside a draw pass.
        adView.iframeContainer?.post {
            removeDrawListener(adView, this)
        }
        adView.videoView?.let {
            // A video view under 50 pixels high is treated as collapsed and set to fill its
            // parent.
            if (it.measuredHeight < 50) {
                it.layoutParams =
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
            }
        }
    }

    companion object {
        /**
         * Removes the listener from the view tree observer of the iframe container of `adView`
         */
        internal fun removeDrawListener(adView: EndCardView, listener: DrawListener?) {
            adView.iframeContainer?.viewTreeObserver?.removeOnDrawListener(listener)
        }
    }

}
