/*
 * Hosts an MRAID creative and passes its layout, configuration and visibility callbacks to the
 * owning AdViewController, which holds all shared state. On each layout, only the controller's
 * current webView does any work. It refreshes the sizes while loading or in the default state and
 * recomputes the position until layout is finished. On the first layout it fires the state change
 * and, for interstitials, the ready event. For interstitials, configuration changes refresh the
 * controller's display metrics, and visibility changes are passed on to the controller.
 */
package com.melnoto.sdk.mraid

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.WindowManager
import com.melnoto.sdk.logging.Logger
import com.melnoto.sdk.o.SafeWebView

/**
 * The controller can own two of these views (webView and altWebView), so each callback first
 * checks which one it is before acting.
 */
internal class MraidWebView(private val mraidView: AdViewController, context: Context) : SafeWebView(context) {
    private val tag = "MRAIDView-WebView"


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The log labels altWebView as "1" and any other instance as "2". Only the instance that
        // is currently mraidView.webView goes on past the early return.
        val current = this == mraidView.webView
        Logger.warning(
            "t",
            "onLayoutWebView " +
                    (if (this == mraidView.altWebView) "1 " else "2 ") +
                    "$current (${mraidView.state}) $changed $left $top $right $bottom"
        )

        if (!current) {
            Logger.debug("t", "onLayoutWebView ignored, not current")
            return
        }
        when (mraidView.state) {
            // Screen and max size are recalculated only while loading and in the default state; in
            // other states the sizes stay as they were.
            AdViewController.STATE_LOADING, AdViewController.STATE_DEFAULT -> {
                mraidView.calculateScreenSize()
                mraidView.calculateMaxSize()
            }
            else -> {
            }
        }
        // Until the controller sets layoutFinished, each layout pass recomputes the position. An
        // interstitial whose currentRect has drifted from defaultRect gets a copy of defaultRect,
        // so later edits to currentRect leave defaultRect unchanged.
        if (!mraidView.layoutFinished) {
            mraidView.calculatePosition(true)

            // once the layout has finished, let's sync up to the current position on screen
            if (mraidView.interstitial && mraidView.currentRect != mraidView.defaultRect) {
                mraidView.currentRect = Rect(mraidView.defaultRect)
                mraidView.setCurrentPosition()
            }
        }

        if (mraidView.awaitingFirstLayout) {
            // The flag is cleared first, so this block runs only once for each time
            // awaitingFirstLayout is set.
            mraidView.awaitingFirstLayout = false
            if (mraidView.interstitial) {
                // readyPending is read by MraidWebViewClient.onPageFinished, which then pushes
                // position and properties and fires ready while the state is still loading.
                mraidView.readyPending = true
            }
            // While initPending is set, the state change is left to the client's initializeMraid,
            // which fires it after pushing sizes and positions.
            if (!mraidView.initPending) {
                // send stateChange
                Logger.debug("t", "calling fireStateChangeEvent 1")
                mraidView.fireStateChangeEvent()
            }
            // fire "ready" immediately for interstitials
            if (mraidView.interstitial) {
                Logger.debug("t", "fireReadyEvent")
                JsBridge.evaluateJs(mraidView.webView, "mraid.fireReadyEvent();")
                if (mraidView.autoExpand) {
                    mraidView.expand()
                }
            }

            mraidView.updateExposure(100)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientation = if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            "portrait"
        else
            "landscape"
        Logger.debug(tag, "onConfigurationChanged $orientation")

        if (mraidView.interstitial) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Both branches fill the controller's existing metrics object in place: the
                // context's display on Android R and later, and the deprecated default display
                // from WindowManager before that.
                mraidView.context.display.getMetrics(mraidView.metrics)
            } else {
                @Suppress("DEPRECATION")
                (mraidView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay?.getMetrics(
                    mraidView.metrics
                )
            }
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        Logger.debug(tag, "onVisibilityChanged ${JsBridge.visibilityName(visibility)}")
        if (mraidView.interstitial) {
            mraidView.updateVisibility(visibility)
        }
    }

    override fun onWindowVisibilityChanged(windowVisibility: Int) {
        super.onWindowVisibilityChanged(windowVisibility)
        // The view's own visibility is read only for the log line.
        val viewVisibility = visibility
        Logger.debug(tag ,"onWindowVisibilityChanged ${JsBridge.visibilityName(windowVisibility)} (actual ${JsBridge.visibilityName(viewVisibility)})")
        if (mraidView.interstitial) {
            // Reports the window's visibility to the controller.
            mraidView.updateVisibility(windowVisibility)
        }
    }
}
