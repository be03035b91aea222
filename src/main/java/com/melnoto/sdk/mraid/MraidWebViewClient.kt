package com.melnoto.sdk.mraid

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.webkit.ClientCertRequest
import android.webkit.HttpAuthHandler
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.iab.omid.library.addapptr.adsession.AdEvents
import com.melnoto.sdk.logging.Logger
import com.melnoto.sdk.logging.OmidHelper
import com.melnoto.sdk.timer.CountdownTimer
import com.melnoto.sdk.ui.CloseViewFactory
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * Keeps no state of its own. Every callback reads and writes fields on the single controller
 * passed in.
 */
class MraidWebViewClient(private val mraidView: AdViewController) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        Logger.debug("t", "onPageFinished: $url")

        // Create OM Ad Session and register the creative webView BEFORE calling mraid.js

        synchronized(mraidView) {
            // The null check limits session setup to the first page finish that finds no session.
            // Any exception thrown in setup is logged, and the remaining setup steps are skipped.
            if (mraidView.adSession == null) {
                try {
                    // Here we're getting the AdSession given to us by the OmidHelper
                    OmidHelper.createAdSession(mraidView.webView)?.also {
                        mraidView.adSession = it
                    }
                    mraidView.adSession?.registerAdView(mraidView.webView)
                    mraidView.adSession?.start()

                    // Once the ad session is created and started, load is immediately fired.
                    mraidView.adEvents = AdEvents.createAdEvents(mraidView.adSession)
                    mraidView.adEvents?.loaded()

                    // Fire a pending impression that has not been reported yet
                    if (!mraidView.impressionReported && mraidView.impressionPending) {
                        try {
                            mraidView.adEvents?.impressionOccurred()
                            mraidView.impressionReported = true
                            mraidView.impressionPending = false
                        } catch (e: Exception) {
                            Logger.error("Failed to report impression: $e")
                        }
                    }

                    // Update OM with close button view if it was created
                    mraidView.closeButton?.also { closeButton ->
                        mraidView.registerCloseButton(closeButton)
                    }
                } catch (e: Exception) {
                    Logger.error("Failed to create ad session: $e")
                }
            }
        }

        // Only while the controller is loading does this send placement and sizing, so a reload
        // after the default state does not repeat it.
        if (mraidView.state == AdViewController.STATE_LOADING) {
            mraidView.loaded = true
            // With placementSet, a non-interstitial gets "inline". Without it, only an
            // interstitial gets a named placement type.
            if (mraidView.placementSet) {
                val script = String.format(
                    "mraid.setPlacementType('%s');",
                    if (mraidView.interstitial) "interstitial" else "inline"
                )
                JsBridge.evaluateJs(mraidView.webView, script)
            } else {
                val script =
                    "mraid.setPlacementType('${if (mraidView.interstitial) "interstitial" else ""}');"
                JsBridge.evaluateJs(mraidView.webView, script)
            }
            // Screen size, supported services and max size are sent on every loading-state page
            // finish, before the ready path below reads them.
            mraidView.setScreenSize()
            mraidView.setSupportedServices()
            mraidView.setMaxSize()
            // Position, properties and the state change to default must be pushed before fireReadyEvent
            // so the creative sees final geometry when ready fires.
            if (mraidView.readyPending) {
                mraidView.setDefaultPosition()
                mraidView.setExpandProperties()
                mraidView.setOrientationProperties()
                mraidView.setCurrentPosition()
                mraidView.state = AdViewController.STATE_DEFAULT
                mraidView.fireStateChangeEvent()
                if (mraidView.autoExpand) {
                    mraidView.expand()
                }
                // Fire "ready"
                Logger.debug("t", "fireReadyEvent")
                JsBridge.evaluateJs(mraidView.webView, "mraid.fireReadyEvent();")
                // Unlike the first-layout and initializeMraid paths, which pass 100, this path
                // passes null.
                mraidView.updateExposure(null)
            }

            // listenerNotified limits onLoaded, close-view creation and timer scheduling to one
            // time, even if the page finishes loading again while still in STATE_LOADING.
            if (mraidView.listener != null && !mraidView.listenerNotified) {
                mraidView.listenerNotified = true
                mraidView.listener?.onLoaded()
                mraidView.closeView =
                    CloseViewFactory.create(mraidView.context, mraidView)
                mraidView.addView(mraidView.closeView)
                // The close view is added hidden. Its visibility is decided by scheduleTimers,
                // which runs 500 ms later.
                mraidView.closeView?.visibility = View.GONE
                mraidView.postDelayed({ scheduleTimers(mraidView) }, 500)
            }
        }
        if (mraidView.initPending) {
            mraidView.initPending = false
            // Clearing initPending before posting stops a second page finish from queueing another
            // initialization. The post runs initializeMraid after this callback has returned.
            mraidView.handler.post { initializeMraid(mraidView) }
        }
    }


    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        Logger.debug("hz-m MRAIDView WebViewClient - onPageStarted")
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        Logger.debug("hz-m MRAIDView WebViewClient - onPageCommitVisible")
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.debug("hz-m MRAIDView WebViewClient - onReceivedError code: " + error.errorCode)
            Logger.debug("hz-m MRAIDView WebViewClient - onReceivedError: " + error.description)
        } else {
            Logger.debug("hz-m MRAIDView WebViewClient - onReceivedError: $error")
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse
    ) {
        Logger.debug("hz-m MRAIDView WebViewClient - onReceivedHttpError")
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        Logger.debug("hz-m MRAIDView WebViewClient - onReceivedSslError")
        // Cancelling the handler stops the load of the resource that raised the SSL error.
        handler.cancel()
    }

    override fun onTooManyRedirects(view: WebView, cancelMsg: Message, continueMsg: Message) {
        // Sending the cancel message ends the redirect chain instead of following it further.
        cancelMsg.sendToTarget()
        Logger.debug("hz-m MRAIDView WebViewClient - onTooManyRedirects")
    }

    override fun onReceivedClientCertRequest(view: WebView, request: ClientCertRequest) {
        Logger.debug("hz-m MRAIDView WebViewClient - onReceivedClientCertRequest")
    }

    override fun onReceivedHttpAuthRequest(
        view: WebView,
        handler: HttpAuthHandler,
        host: String,
        realm: String
    ) {
        Logger.debug("hz-m MRAIDView WebViewClient - onReceivedHttpAuthRequest")
        handler.cancel()
    }

    override fun shouldOverrideKeyEvent(view: WebView, event: KeyEvent): Boolean {
        Logger.debug("hz-m MRAIDView WebViewClient - shouldOverrideKeyEvent")
        // Returning false lets the WebView handle every key event itself.
        return false
    }

    override fun onScaleChanged(view: WebView, oldScale: Float, newScale: Float) {
        Logger.debug("hz-m MRAIDView WebViewClient - onScaleChanged")
    }

    override fun onReceivedLoginRequest(
        view: WebView,
        realm: String,
        account: String?,
        args: String
    ) {
        Logger.debug("hz-m MRAIDView WebViewClient - onReceivedLoginRequest")
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String
    ) {
        Logger.debug("t", "onReceivedError: $description")
        super.onReceivedError(view, errorCode, description, failingUrl)
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        Logger.debug("t", "shouldOverrideUrlLoading: $url")
        if (url.startsWith("mraid://")) {
            mraidView.handleCommand(url)
        } else {
            try {
                val encodedUrl = URLEncoder.encode(url, "UTF-8")
                mraidView.openUrl(encodedUrl)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }
        return true
    }

    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        var retval: WebResourceResponse? = null
        Logger.debug("hz-m shouldInterceptRequest - $url")
        // Any URL containing the substring mraid.js matches, wherever it appears. The
        // debug-logging script is posted to the controller's handler rather than run here, since
        // this callback is called off the UI thread.
        if (url.contains("mraid.js")) {
            Logger.debug("hz-m shouldInterceptRequest - intercepting mraid - $url")
            mraidView.handler.post { enableDebugLogging(mraidView) }
            // The creative receives assetMraid as its mraid.js, served as UTF-8 JavaScript. For
            // every other URL, null lets the WebView load the request normally.
            retval = WebResourceResponse(
                "application/javascript",
                "UTF-8",
                mraidView.assetMraid
            )
        }
        return retval
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        Logger.debug("hz-m MRAIDView WebViewClient - onRenderProcessGone")
        mraidView.listener?.onRenderProcessGone()
        // Returning true tells the WebView that the loss of the render process was handled, after
        // the listener has been notified.
        return true
    }

    companion object {
        private fun enableDebugLogging(mraidView: AdViewController) {
            JsBridge.evaluateJs(
                mraidView.webView,
                "mraid.logLevel = mraid.LogLevelEnum.DEBUG;"
            )
        }


        /**
         * Follows the same order as the loading path in onPageFinished: placement type, then
         * services, sizes and positions, then the state change, then ready. Here the placement
         * type is always "interstitial" or "inline", and expand and orientation properties are not
         * sent.
         */
        private fun initializeMraid(mraidView: AdViewController) {
            // fire set placement type
            val placementTypeScript = String.format(
                "mraid.setPlacementType('%s');",
                if (mraidView.interstitial) "interstitial" else "inline"
            )
            JsBridge.evaluateJs(mraidView.webView, placementTypeScript)

            mraidView.setSupportedServices()
            mraidView.setScreenSize()
            mraidView.setMaxSize()
            mraidView.setDefaultPosition()
            mraidView.setCurrentPosition()
            Logger.debug("t", "calling fireStateChangeEvent 2")
            mraidView.fireStateChangeEvent()
            // fire "ready"
            Logger.debug("t", "fireReadyEvent")
            JsBridge.evaluateJs(mraidView.webView, "mraid.fireReadyEvent();")
            if (mraidView.autoExpand) {
                mraidView.expand()
            }
            mraidView.updateExposure(100)
        }

        private fun scheduleTimers(mraidView: AdViewController) {
            // The close-button countdown starts at defaultCloseDelayMs unless closeDelayed swaps
            // in closeDelayMs. With defaultCloseDelayMs 5000 and closeDelayMs 3000, a delayed
            // close hides the close view, starts RevealCloseTask over 3000 ms and times the button
            // over 3000 ms. Without a delay, the close view is shown at once and the button
            // countdown uses 5000 ms.
            var fireTime = mraidView.defaultCloseDelayMs
            if (mraidView.closeDelayed) {
                CountdownTimer(mraidView.closeDelayMs, RevealCloseTask(mraidView), 1000L)
                    .also { mraidView.closeViewCountdown = it }
                    .start()
                fireTime = mraidView.closeDelayMs
                mraidView.closeView?.visibility = View.GONE
            } else {
                mraidView.closeView?.visibility = View.VISIBLE
            }
            // No close-button countdown starts when fireTime is zero or negative or when
            // timerEnabled is false.
            if (fireTime > 0 && mraidView.timerEnabled) {
                CountdownTimer(fireTime, RevealCloseButtonTask(mraidView), 10L)
                    .also { mraidView.closeButtonCountdown = it }
                    .start()
            }
            if (mraidView.autoCloseDelayMs > 0) {
                // An auto-close countdown starts only for a positive autoCloseDelayMs. Unlike the
                // other two countdowns, it is not stored on the controller.
                CountdownTimer(mraidView.autoCloseDelayMs, AutoCloseTask(mraidView), 10L).also { it.start() }
            }
        }
    }
}
