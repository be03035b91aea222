/*
 * Inline MRAID ad view embedded in a layout, with a base URL and close-button choice supplied by
 * the caller. The base class's WebView fills the view on a transparent background, so the host
 * layout shows through. Without a WebView, the callback's onFailed is invoked and nothing is
 * added.
 */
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
        // State is set to expanded before the base class handles the ready WebView.
        state = STATE_EXPANDED
        super.onWebViewReady(webView)
    }

    init {
        val webView = webView
        if (webView != null) {
            webView.setBackgroundColor(Color.TRANSPARENT)
            addView(webView, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        } else {
            callback?.onFailed()
        }
    }
}
