/*
 * Answers every JavaScript alert, confirm, prompt and before-unload dialog by confirming it at
 * once and returning true, so no dialog is shown. Confirm calls read as accepted, and a page being
 * left unloads without asking.
 */
package com.melnoto.sdk.o

import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

internal class SilentChromeClient : WebChromeClient() {

    override
    fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        result.confirm()
        return true
    }

    override
    fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        result.confirm()
        return true
    }

    override
    fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String, result: JsPromptResult): Boolean {
        result.confirm()
        return true
    }

    override
    fun onJsBeforeUnload(view: WebView, url: String, message: String, result: JsResult): Boolean {
        result.confirm()
        return true
    }
}
