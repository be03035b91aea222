/*
 * Fullscreen MRAID ad view hosted in RTBFullscreenActivity; it configures AdViewController with no
 * base URL and fixed flags. It shows the base class's WebView on a black background, reports
 * onFailed when no WebView exists, and marks itself laid out once the WebView is ready.
 */
package com.melnoto.sdk.mraid

import android.graphics.Color
import com.melnoto.sdk.internal.adformats.fullscreen.RTBFullscreenActivity
import android.webkit.WebView

class FullscreenMraidView(
    context: RTBFullscreenActivity,
    html: String?,
    supportedNativeFeatures: ArrayList<String>,
    callback: ViewCallback?,
    messageListener: MessageListener?,
) : AdViewController(
        context,
        null,
        html,
        true,
        supportedNativeFeatures,
        callback,
        messageListener,
        true,
        true
    ) {
    override fun onWebViewReady(webView: WebView?) {
        super.onWebViewReady(webView)
        laidOutForMraidView = true
    }

    override fun onHidden() {
        // With no dismiss listener, hiding while in the default state moves to hidden before the
        // base class runs.
        if (state == STATE_DEFAULT && dismissListener == null) {
            state = STATE_HIDDEN
        }
        super.onHidden()
    }

    init {
        val webView = webView
        if (webView != null) {
            webView.setBackgroundColor(Color.BLACK)
        }
        // A missing WebView is reported through the callback, and the view stays empty.
        if (webView != null) addView(webView) else callback?.onFailed()
    }
}
