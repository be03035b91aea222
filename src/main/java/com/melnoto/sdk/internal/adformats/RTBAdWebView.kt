/*
 * Hosts ad HTML in a WebView wrapped by a FrameLayout. All three constructors apply the same
 * setup: scrollbars and nested scrolling are turned off, the cache and history are cleared, and
 * JavaScript is enabled. Drag moves are consumed, and every navigation is intercepted. A
 * main-frame link is opened in an external activity and reported to adInteractionDelegate.
 * renderAd is the single entry for content: it posts the work to the view's queue, normalizes the
 * markup with RTBHtmlHelper, and then loads it.
 */
package com.melnoto.sdk.internal.adformats

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.melnoto.sdk.internal.adformats.banners.RTBAdInteractionDelegate
import com.melnoto.sdk.internal.helpers.RTBHtmlHelper
import com.melnoto.sdk.internal.helpers.RTBLogger

@SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
class RTBAdWebView: FrameLayout {

    /**
     * Property initializers run after the superclass constructor, so this uses the context passed
     * to whichever constructor was called. Each constructor body then configures the WebView and
     * adds it as the layout's child.
     */
    private val webView = WebView(context)

    /**
     * When this is null, clicks still open the external viewer but are not reported.
     */
    var adInteractionDelegate: RTBAdInteractionDelegate? = null

    constructor(context: Context) : super(context) {
        visibility = View.VISIBLE
        isHorizontalScrollBarEnabled = false
        isNestedScrollingEnabled = false
        isScrollContainer = false
        isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.isNestedScrollingEnabled = false
        webView.isScrollContainer = false
        webView.isVerticalScrollBarEnabled = false
        webView.webChromeClient = (object : WebChromeClient() {
        })
        webView.webViewClient = (object : WebViewClient() {
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (request?.isForMainFrame == true && request.url != null) {
                    RTBLogger.d(RTBAdWebView::class.java, "Banner click")
                    val intent = Intent(Intent.ACTION_VIEW, request.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    view?.context?.startActivity(intent)
                    adInteractionDelegate?.didClick()
                }
                return true
            }
        })
        webView.clearHistory()
        // Passing true also removes disk files. The WebView cache is per application, so this also
        // clears it for any other WebView in the app.
        webView.clearCache(true)
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        // Returning true for ACTION_MOVE consumes drags, so the page cannot be scrolled. Down and
        // up events return false and still reach the WebView, so taps on links keep producing
        // navigations.
        webView.setOnTouchListener { _, event -> event.action == MotionEvent.ACTION_MOVE }
        super.addView(webView)
    }

    /**
     * This constructor is used for XML inflation and repeats the first constructor's setup line
     * for line. A change to one constructor must be copied to all three.
     */
    @SuppressLint("Recycle")
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        visibility = View.VISIBLE
        isHorizontalScrollBarEnabled = false
        isNestedScrollingEnabled = false
        isScrollContainer = false
        isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.isNestedScrollingEnabled = false
        webView.isScrollContainer = false
        webView.isVerticalScrollBarEnabled = false
        webView.webChromeClient = (object : WebChromeClient() {
        })
        webView.webViewClient = (object : WebViewClient() {
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (request?.isForMainFrame == true && request.url != null) {
                    RTBLogger.d(RTBAdWebView::class.java, "Banner click")
                    val intent = Intent(Intent.ACTION_VIEW, request.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    view?.context?.startActivity(intent)
                    adInteractionDelegate?.didClick()
                }
                return true
            }
        })
        webView.clearHistory()
        webView.clearCache(true)
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.setOnTouchListener { _, event -> event.action == MotionEvent.ACTION_MOVE }
        super.addView(webView)
    }

    /**
     * This is the same setup again, plus a default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        visibility = View.VISIBLE
        isHorizontalScrollBarEnabled = false
        isNestedScrollingEnabled = false
        isScrollContainer = false
        isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.isNestedScrollingEnabled = false
        webView.isScrollContainer = false
        webView.isVerticalScrollBarEnabled = false
        webView.webChromeClient = (object : WebChromeClient() {
        })
        webView.webViewClient = (object : WebViewClient() {
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                if (request?.isForMainFrame == true && request.url != null) {
                    RTBLogger.d(RTBAdWebView::class.java, "Banner click")
                    val intent = Intent(Intent.ACTION_VIEW, request.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    view?.context?.startActivity(intent)
                    adInteractionDelegate?.didClick()
                }
                return true
            }
        })
        webView.clearHistory()
        webView.clearCache(true)
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.setOnTouchListener { _, event -> event.action == MotionEvent.ACTION_MOVE }
        super.addView(webView)
    }

    fun renderAd(html: String) {
        // post queues the load on the view's message queue, so the WebView is touched on the UI
        // thread even when renderAd is called from another thread.
        post {
            val properHtml = RTBHtmlHelper.addMissingTags(html)
            // With a null base URL the page gets a blank origin, so relative URLs in the creative
            // have nothing to resolve against.
            webView.loadDataWithBaseURL(null, properHtml, "text/html", "utf-8", null)
        }
    }

}
