package com.melnoto.sdk.mraid

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.GestureDetector
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import com.iab.omid.library.addapptr.adsession.AdEvents
import com.iab.omid.library.addapptr.adsession.AdSession
import com.iab.omid.library.addapptr.adsession.FriendlyObstructionPurpose
import com.melnoto.sdk.logging.Logger
import com.melnoto.sdk.logging.OmidHelper
import com.melnoto.sdk.timer.CountdownTimer
import java.io.InputStream
import java.net.URLDecoder

/**
 * The MRAID controller: a FrameLayout that shows the creative in an MraidWebView, serves it
 * mraid.js, pushes state and geometry to the page (through JsBridge) and carries out the page's
 * mraid:// commands. MraidWebView, MraidWebViewClient, MraidChromeClient and ViewabilityTracker
 * drive it; FullscreenMraidView and InlineMraidView add the web view to it.
 *
 * State is an index into STATE_NAMES (0 loading, 1 default, 2 expanded, 3 resized, 4 hidden).
 */
@SuppressLint("ViewConstructor")
open class AdViewController(
    context: Context,
    private val baseUrl: String?,
    private val html: String?,
    val interstitial: Boolean,
    private val supportedNativeFeatures: ArrayList<String>,
    val listener: ViewCallback?,
    private val messageListener: MessageListener?,
    val placementSet: Boolean,
    val timerEnabled: Boolean,
) : FrameLayout(context) {

    /**
     * The page's web view. It is null when creation failed or after destroy, and every js() call
     * then does nothing.
     */
    internal var webView: MraidWebView? = null

    /** A second web view (two-part expand); nothing here creates one. */
    internal var altWebView: MraidWebView? = null

    /**
     * Copied from the resources in init. All dp values here are divided by its density, and
     * MraidWebView refreshes it for interstitials on configuration change.
     */
    val metrics = DisplayMetrics()
    val autoExpand = false
    var state = STATE_LOADING
    var loaded = false
    /**
     * Set on the first layout of an interstitial. The next loading onPageFinished then pushes the
     * geometry, moves to default and fires ready.
     */
    var readyPending = false
    /**
     * Set when the view is not loading as its page starts. onPageFinished clears it and posts
     * initializeMraid.
     */
    var initPending = false
    var awaitingFirstLayout = true
    /**
     * MraidWebView reads the default position on every layout until this is set. Only a view laid
     * out for MRAID ever sets it (see onLayout).
     */
    var layoutFinished = false
    var laidOutForMraidView = false
    var listenerNotified = false
    var dismissListener: (() -> Unit)? = null

    /**
     * Screen and max size, in dp, with the origin at 0,0.
     */
    private val screenRect = Rect()
    private val maxRect = Rect()
    /**
     * Positions in dp, in screen coordinates.
     */
    var currentRect = Rect()
    var defaultRect = Rect()

    var adSession: AdSession? = null
    var adEvents: AdEvents? = null
    /**
     * The impression goes to OM at most once. It is pending when exposure came before adEvents
     * existed, and onPageFinished sends it then.
     */
    var impressionReported = false
    var impressionPending = false
    private var shownNotified = false

    /** The close region, made by CloseViewFactory once the page has loaded. */
    var closeView: View? = null
    var closeDelayed = false
    var closeDelayMs = 0L
    /**
     * Both are 0 here. scheduleTimers starts the close button and auto close timers only for
     * values above 0.
     */
    val defaultCloseDelayMs = 0L
    val autoCloseDelayMs = 0L
    var closeViewCountdown: CountdownTimer? = null
    var closeButtonCountdown: CountdownTimer? = null

    private var customClose = false
    private var nativeCloseButton: View? = null
    /**
     * Stands in for getHandler() while the view has no window.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val viewabilityTracker: ViewabilityTracker

    /** True once the creative asked (mraid.useCustomClose) to draw its own close control. */
    val useCustomClose: Boolean
        get() = customClose

    /** The owner's native close button, if it registered one. */
    val closeButton: View?
        get() = nativeCloseButton

    /** A fresh stream of the bundled mraid.js each time it is read. */
    val assetMraid: InputStream?
        get() = try {
            // Each caller gets its own stream. onWebViewReady closes its copy after reading, and
            // shouldInterceptRequest hands another to a WebResourceResponse.
            context.assets.open("mraid.js")
        } catch (e: Exception) {
            Logger.error("mraid.js asset missing: $e")
            null
        }

    init {
        // setTo copies the values, so later changes reach metrics only where they are refreshed.
        metrics.setTo(context.resources.displayMetrics)
        // Order: the web view exists before the tracker gets this view, and the page loads last.
        // onWebViewReady is open and runs during base construction, so a subclass override runs
        // before the subclass's own init blocks.
        webView = createWebView()
        viewabilityTracker = ViewabilityTracker({ percent -> updateExposure(percent) }, this)
        webView?.let { onWebViewReady(it) }
    }

    /** Posts also work before the view is attached (the page may ask for mraid.js by then). */
    override fun getHandler(): Handler = super.getHandler() ?: mainHandler

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    private fun createWebView(): MraidWebView? = try {
        MraidWebView(this, context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Inline video is allowed to play without a user gesture only when that feature is
            // supported.
            settings.mediaPlaybackRequiresUserGesture = !supportedNativeFeatures.contains("inlineVideo")
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            webViewClient = MraidWebViewClient(this@AdViewController)
            webChromeClient = MraidChromeClient(this@AdViewController)
            val scrollDetector = GestureDetector(context, ScrollGestureListener())
            // The listener returns the detector's result. When that is false, the WebView still
            // handles the touch itself.
            setOnTouchListener { _, event -> scrollDetector.onTouchEvent(event) }
        }
    } catch (e: Exception) {
        // Devices without a WebView throw here; the subclasses tell their callback.
        Logger.error("Failed to create the MRAID web view: $e")
        null
    }

    /**
     * Loads the creative into the web view, with mraid.js in front of it: a page loaded with a null
     * base URL never asks for a relative "mraid.js". A view that is not loading at this point (an
     * inline view that starts expanded) is set up by initializeMraid once its page has finished,
     * since onPageFinished sets up only loading views.
     */
    open fun onWebViewReady(webView: WebView?) {
        webView ?: return
        // Must be set before loading starts, because onPageFinished reads it.
        initPending = state != STATE_LOADING
        // Without the asset the script is empty and the creative loads with no mraid object.
        val mraidScript = assetMraid?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
        // mraid.js comes first in the page, so it runs before any creative script.
        val page = OmidHelper.injectScript("<script type=\"text/javascript\">$mraidScript</script>${html ?: ""}")
        webView.loadDataWithBaseURL(baseUrl, page, "text/html", "UTF-8", null)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // A view laid out for MRAID keeps the default position of its first layout; later
        // layouts move only the current position.
        if (!laidOutForMraidView) return
        // Only a changed layout after the first updates the current position. The first layout's
        // position was stored as the default by MraidWebView.
        if (layoutFinished && changed) calculatePosition(false)
        layoutFinished = true
    }

    fun calculateScreenSize() {
        // Example: 1080 x 1920 px at density 2.625 gives 411 x 731 dp.
        screenRect.set(0, 0, toDp(metrics.widthPixels), toDp(metrics.heightPixels))
    }

    fun calculateMaxSize() {
        val root = rootView
        // Until the root view has been measured, the max size falls back to the screen size.
        if (root != null && root.width > 0 && root.height > 0) {
            maxRect.set(0, 0, toDp(root.width), toDp(root.height))
        } else {
            maxRect.set(screenRect)
        }
    }

    /** Reads where the web view is on screen, as the default position or the current one. */
    fun calculatePosition(isDefault: Boolean) {
        // Without a web view, the controller's own position is used.
        val view: View = webView ?: this
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val rect = Rect(
            toDp(location[0]), toDp(location[1]),
            toDp(location[0] + view.width), toDp(location[1] + view.height)
        )
        if (isDefault) {
            defaultRect = rect
        } else if (rect != currentRect) {
            currentRect = rect
            if (state != STATE_LOADING) setCurrentPosition()
        }
    }

    fun setScreenSize() = js("mraid.setScreenSize(${screenRect.width()},${screenRect.height()});")

    fun setMaxSize() = js("mraid.setMaxSize(${maxRect.width()},${maxRect.height()});")

    fun setDefaultPosition() = js("mraid.setDefaultPosition(${positionArgs(defaultRect)});")

    fun setCurrentPosition() = js("mraid.setCurrentPosition(${positionArgs(currentRect)});")

    fun setSupportedServices() {
        val script = StringBuilder()
        // Every feature in MRAID_FEATURES is sent as true or false. Features outside that list are
        // never announced.
        for (feature in MRAID_FEATURES) {
            script.append("mraid.setSupports('$feature',${supportedNativeFeatures.contains(feature)});")
        }
        js(script.toString())
    }

    fun setExpandProperties() =
        js("mraid.setExpandProperties({width:${maxRect.width()},height:${maxRect.height()},useCustomClose:$customClose});")

    /** Tells the page which orientation the activity showing it is locked to, if any. */
    fun setOrientationProperties() {
        // A context that is not an Activity, or any other orientation, gives "none".
        val force = when ((context as? Activity)?.requestedOrientation) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> "portrait"
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> "landscape"
            else -> "none"
        }
        js("mraid.setOrientationProperties({allowOrientationChange:${force == "none"},forceOrientation:'$force'});")
    }

    /**
     * state must stay within 0..4 to index STATE_NAMES.
     */
    fun fireStateChangeEvent() = js("mraid.fireStateChangeEvent('${STATE_NAMES[state]}');")

    /**
     * Tells the page how much of the ad is on screen (null: measure it now). The first time any of
     * it is, the impression is reported to OM (or kept pending until the session exists) and the
     * callback hears onShown.
     */
    fun updateExposure(percent: Int?) {
        val exposure = percent ?: viewabilityTracker.getPercentageVisibleOnScreen()
        js("mraid.fireExposureChangeEvent($exposure);")
        // Zero or less only fires the event; no impression and no onShown.
        if (exposure <= 0) return
        if (!impressionReported) {
            val events = adEvents
            if (events != null) {
                try {
                    events.impressionOccurred()
                    // The flags change only after OM accepted the impression, so a throwing call
                    // is retried on the next exposure.
                    impressionReported = true
                    impressionPending = false
                } catch (e: Exception) {
                    Logger.error("Failed to report impression: $e")
                }
            } else {
                impressionPending = true
            }
        }
        if (!shownNotified) {
            // Set before the call, so a re-entrant call cannot repeat onShown.
            shownNotified = true
            listener?.onShown()
        }
    }

    fun updateVisibility(visibility: Int) = js("mraid.fireViewableChangeEvent(${visibility == View.VISIBLE});")

    /** One-part expand: an inline view in its default state becomes expanded. */
    fun expand() {
        // Interstitials never expand, and only the default state can.
        if (interstitial || state != STATE_DEFAULT) return
        state = STATE_EXPANDED
        fireStateChangeEvent()
    }

    /** The creative, the close region or the auto close asks to close. */
    fun close() {
        onHidden()
    }

    /**
     * An expanded view goes back to its default state; a hidden one tells the page and the callback
     * (onDismissed); otherwise the dismiss listener, if any, decides.
     */
    open fun onHidden() {
        when (state) {
            STATE_EXPANDED -> {
                state = STATE_DEFAULT
                fireStateChangeEvent()
            }
            STATE_HIDDEN -> {
                fireStateChangeEvent()
                listener?.onDismissed()
            }
            else -> dismissListener?.invoke()
        }
    }

    /** Carries out an "mraid://command?name=value&..." URL that the page navigated to. */
    fun handleCommand(url: String) {
        val command = url.removePrefix("mraid://").substringBefore('?').trimEnd('/')
        // Pairs without '=' are dropped, and a repeated name keeps its last value. Values stay
        // encoded; openUrl decodes the url.
        val params = url.substringAfter('?', "").split('&')
            .filter { it.contains('=') }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        Logger.debug(MRAID_LOG_TAG, "command $command $params")
        when (command) {
            "close" -> close()
            "open", "playVideo" -> params["url"]?.let { openUrl(it) }
            "expand" -> expand()
            "useCustomClose" -> setUseCustomClose(params["useCustomClose"] == "true")
            else -> Logger.debug(MRAID_LOG_TAG, "unsupported command $command")
        }
        // Sent after every command, known or not.
        js("mraid.nativeCallComplete();")
    }

    /** Opens a URL-encoded URL: the message listener gets it if there is one, else the system does. */
    fun openUrl(url: String) {
        val target = try {
            // shouldOverrideUrlLoading encodes plain links before calling here, so this decode
            // gives back the link as it was. If decoding throws, the raw text is used.
            URLDecoder.decode(url, "UTF-8")
        } catch (e: Exception) {
            url
        }
        val messages = messageListener
        if (messages != null) {
            messages.onMessage(target)
            return
        }
        try {
            // NEW_TASK lets this start from a context that is not an Activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Logger.error("No activity to open $target")
        }
    }

    fun setUseCustomClose(useCustomClose: Boolean) {
        customClose = useCustomClose
        // The close region stays where it is and still closes; only its look goes.
        closeView?.alpha = if (useCustomClose) 0f else 1f
    }

    /** The close region appears only after the skip offset (seconds), when it is above 0. */
    fun setSkipOffset(seconds: Int) {
        // Example: 5 gives 5000 ms. 0 or less leaves closeDelayed false, so closeDelayMs is not
        // used.
        closeDelayed = seconds > 0
        closeDelayMs = seconds * 1000L
    }

    fun setCloseButton(button: View) {
        nativeCloseButton = button
        registerCloseButton(button)
    }

    /** Tells OM that the close button lies over the ad on purpose. */
    fun registerCloseButton(button: View) {
        try {
            // Without a session nothing is registered here; onPageFinished registers closeButton
            // once the session exists.
            adSession?.addFriendlyObstruction(button, FriendlyObstructionPurpose.CLOSE_AD, "close button")
        } catch (e: Exception) {
            Logger.error("Failed to register the close button: $e")
        }
    }

    fun destroy() {
        // Timers are cancelled first, so no countdown fires into a destroyed view. The OM session
        // finishes before the web view it watches is destroyed, and onCleared comes last.
        viewabilityTracker.stop()
        closeViewCountdown?.cancel()
        closeButtonCountdown?.cancel()
        closeViewCountdown = null
        closeButtonCountdown = null
        try {
            adSession?.finish()
        } catch (e: Exception) {
            Logger.error("Failed to finish ad session: $e")
        }
        adSession = null
        webView?.destroy()
        altWebView?.destroy()
        webView = null
        altWebView = null
        listener?.onCleared()
    }

    private fun js(script: String) = JsBridge.evaluateJs(webView, script)

    /**
     * Rounds to the nearest dp.
     */
    private fun toDp(px: Int): Int = Math.round(px / metrics.density)

    private fun positionArgs(rect: Rect) = "${rect.left},${rect.top},${rect.width()},${rect.height()}"

    companion object {
        const val MRAID_LOG_TAG = "MRAID"
        const val STATE_LOADING = 0
        const val STATE_DEFAULT = 1
        const val STATE_EXPANDED = 2
        /**
         * Index 3, "resized", has no constant here.
         */
        const val STATE_HIDDEN = 4
        val STATE_NAMES = arrayOf("loading", "default", "expanded", "resized", "hidden")
        val MRAID_FEATURES = arrayOf("sms", "tel", "calendar", "storePicture", "inlineVideo")

        /** Side of the square close region, in dp. */
        const val CLOSE_REGION_DP = 50f
    }
}
