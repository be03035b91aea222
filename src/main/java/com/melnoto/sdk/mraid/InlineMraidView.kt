package com.melnoto.sdk.mraid

import android.content.Context
import android.graphics.Color
import android.webkit.WebView
import android.widget.FrameLayout

internal class InlineMraidView(
    context: Context,
    baseUrl: String?, html: String?,
    useCloseButton: Boolean,
    supportedNativeFeatures: ArrayList<String>,
    callback: ViewCallback?,
    messageListener: MessageListener?,
) : AdViewController(
    context,
    baseUrl,
    html,
    false,
    supportedNativeFeatures,
    callback,
    messageListener,
    false,
    useCloseButton
) {
    override fun onWebViewReady(webView: WebView?) {
        // State is set to 2 before the base class handles the ready WebView.
        state = 2
        super.onWebViewReady(webView)
    }

    init {
        val webView = webView
        // With no WebView nothing is added and the callback is told of the failure at once.
        if (webView != null) {
            webView.setBackgroundColor(Color.TRANSPARENT)
            // -1 by -1 is MATCH_PARENT for both width and height.
            addView(webView, FrameLayout.LayoutParams(-1, -1))
        } else {
            callback?.onFailed()
        }
    }
}
