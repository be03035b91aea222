package com.melnoto.sdk.m0

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.webkit.WebView

internal class JsEvaluator(
    val context: Context
) {

    /**
     * Does nothing for a null or empty script; each call with content builds a fresh WebView that
     * is destroyed once the script has run.
     */
    fun evaluate(js: String?) {

        val scriptStartTag = "<script>"
        val scriptEndTag = "</script>"

        val urlPrefix = "javascript:"
        if (!TextUtils.isEmpty(js)) {

            try {
                val webView = WebView(context)
                webView.settings.javaScriptEnabled = true

                // Strips every script tag pair, wherever it appears, so the text runs as bare
                // JavaScript.
                val trimmedJs = js!!.replace(scriptStartTag, "").replace(scriptEndTag, "")

                // Before KitKat there is no evaluateJavascript, so the script is run by loading a
                // javascript: URL.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    webView.loadUrl(urlPrefix + trimmedJs)
                } else {
                    webView.evaluateJavascript(trimmedJs) { webView.destroy() }
                }
            } catch (e: RuntimeException) {
                // ignore
            }
        }
    }
}
