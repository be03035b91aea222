/*
 * Helpers shared by the MRAID views: evaluateJs runs script in a WebView and logs the result
 * asynchronously through onJsResult, and visibilityName turns View visibility constants into names
 * for logs.
 */
package com.melnoto.sdk.mraid

import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import com.melnoto.sdk.logger.Logger

internal object JsBridge {

    fun onJsResult(value: String) {
        Logger.log("Evaluated JS: $value")
    }

    fun visibilityName(visibility: Int): String {
        return when (visibility) {
            View.VISIBLE -> "VISIBLE"
            View.INVISIBLE -> "INVISIBLE"
            View.GONE -> "GONE"
            else -> "UNKNOWN"
        }
    }

    fun evaluateJs(webView: WebView?, js: String?) {
        // A null WebView, or a null or empty script, does nothing.
        if (webView == null || TextUtils.isEmpty(js)) return
        Logger.log(AdViewController.MRAID_LOG_TAG, "evaluating js: $js")

        webView.evaluateJavascript(js!!) { result: String -> onJsResult(result) }
    }
}
