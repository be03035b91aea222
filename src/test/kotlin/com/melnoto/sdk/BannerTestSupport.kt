package com.melnoto.sdk

import android.app.Activity
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** An activity of the app, on screen, to put banners in. */
fun startedActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** The web view inside a banner, if it shows one. */
fun View.webView(): WebView? =
    this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }

/** The HTML the banner's web view was given (it loads from the main looper). */
fun View.shownHtml(): String? {
    // The HTML load is posted to the main looper, so it is drained before reading.
    ShadowLooper.idleMainLooper()
    return webView()?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }
}

/** A tap on a link of the creative, as the web view hands it to its client. */
fun View.clickCreative(url: String) {
    // Throws if the view holds no web view.
    val webView = webView()!!
    // Calls the client directly with a main-frame GET that has a user gesture, the way a tapped
    // link reaches it.
    shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })
    ShadowLooper.idleMainLooper()
}

/** The user comes back to the app: one of its activities resumes. */
fun returnToApp() {
    // Starting a new activity is what makes the app count as resumed after leaving for the landing
    // page.
    startedActivity()
    ShadowLooper.idleMainLooper()
}
