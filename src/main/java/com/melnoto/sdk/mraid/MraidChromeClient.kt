/*
 * WebChromeClient for an AdViewController's WebView that keeps the page from interacting with the
 * user. Alerts, confirms and prompts are cancelled unseen, unload prompts are confirmed, and most
 * other callbacks only log. Console output is forwarded to Android logging depending on the SDK's
 * logger level.
 */
package com.melnoto.sdk.mraid

import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebView
import com.melnoto.sdk.logger.LogLevel
import com.melnoto.sdk.logger.Logger

internal class MraidChromeClient(val mraidView: AdViewController) :
    WebChromeClient() {
    /**
     * A null message returns false, so the WebView falls back to its default console handling.
     * Otherwise the text gets " at source:line" (or just ":line" with no source), and true marks
     * it handled.
     */
    override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
        if (cm.message() == null) return false

        val msg = cm.message() + (if (cm.sourceId() == null) "" else " at " + cm.sourceId()) + ':' +
            cm.lineNumber()

        if (Logger.getCurrentLevel().value <= LogLevel.warning.value) {
            Log.i("Orbit-MRAID", "[JS console] $msg")
        }

        return true
    }

    override fun onJsBeforeUnload(
        view: WebView,
        url: String,
        message: String,
        result: JsResult,
    ): Boolean {
        Logger.log("hz-m MRAIDView ChromeClient - onJsBeforeUnload")
        // The page is left without asking, so navigation goes on.
        result.confirm()
        return true
    }

    override fun onJsAlert(
        view: WebView,
        url: String,
        message: String,
        result: JsResult,
    ): Boolean {
        Logger.log("JS alert", message)
        // Returning true after cancel claims the dialog, so none is shown and script resumes at
        // once. The confirm and prompt handlers below do the same, making confirm() give false and
        // prompt() give null.
        result.cancel()
        return true
    }

    override fun onJsConfirm(
        view: WebView,
        url: String,
        message: String,
        result: JsResult,
    ): Boolean {
        Logger.log("JS confirm", message)
        result.cancel()
        return true
    }

    override fun onJsPrompt(
        view: WebView,
        url: String,
        message: String,
        defaultValue: String,
        result: JsPromptResult,
    ): Boolean {
        Logger.log(
            "JS prompt", message
        )
        result.cancel()
        return true
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        Logger.log("hz-m MRAIDView ChromeClient - onProgressChanged " + newProgress + " wv: " + mraidView.webView + " view: " + mraidView)
    }

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        Logger.log("hz-m MRAIDView ChromeClient - showCustomView")
    }

    override fun onCloseWindow(window: WebView) {
        Logger.log("hz-m MRAIDView ChromeClient - onCloseWindow")
    }

    override fun onExceededDatabaseQuota(
        url: String, databaseIdentifier: String, quota: Long,
        estimatedDatabaseSize: Long, totalQuota: Long,
        quotaUpdater: WebStorage.QuotaUpdater,
    ) {
        Logger.log("hz-m MRAIDView WebViewClient - onExceededDatabaseQuota")
        // Passing back the current quota leaves the storage limit unchanged.
        quotaUpdater.updateQuota(quota)
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        Logger.log("hz-m MRAIDView WebViewClient - onPermissionRequest")
    }

    override fun onJsTimeout(): Boolean {
        Logger.log("hz-m MRAIDView WebViewClient - onJsTimeout")
        // True asks the WebView to interrupt the long-running script.
        return true
    }
}
