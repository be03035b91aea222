package com.melnoto.sdk

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import com.melnoto.sdk.internal.adformats.fullscreen.RTBFullscreenActivity
import com.melnoto.sdk.stub.AdServer
import java.net.URLEncoder
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FullscreenActivityTest {
    /**
     * Placement 5 asks for a close button delay of 1, and the first test allows waitFor(3) for the
     * button to appear.
     */
    private val server = AdServer(mapOf(5 to AdServer.Ad(closeButtonDelay = 1)))
    private val app = freshApp()
    private val events = FullscreenEvents()
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun stop() = server.close()

    /** Loads and shows an ad, and starts the activity that show() asked for. */
    private fun show(): RTBFullscreenActivity {
        val ad = RTBFullscreenAd(app).also { it.delegate = events }
        ad.load(RTBFullscreenRequestConfiguration(5, "com.example.app"))
        waitFor { events.events.contains("receive") }
        // show returns true and only starts an intent. The fullscreen activity is then built by
        // hand from that intent.
        assertTrue(ad.show(host))
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(RTBFullscreenActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(RTBFullscreenActivity::class.java, intent).setup().get()
    }

    private fun webView(activity: RTBFullscreenActivity) = activity.adView!!.getChildAt(0) as WebView

    private fun page(webView: WebView, url: String) =
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)

    @Test
    fun showDisplaysTheCreativeAndTheCloseButtonAfterItsDelay() {
        val activity = show()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("receive", "pause"), events.events)
        val data = shadowOf(webView(activity)).lastLoadDataWithBaseURL.data
        assertTrue(data.contains("window.mraid") && data.contains("Ad for placement 5"))
        val close = activity.findViewById<Button>(R.id.closeButton)
        assertEquals(View.GONE, close.visibility)
        waitFor(3) { close.visibility == View.VISIBLE }
        close.performClick()
        waitFor { events.events.contains("resume") }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun clickOpensTheUrlAndTheCreativeCloses() {
        val activity = show()
        val webView = webView(activity)
        // The page is reported finished before any mraid URLs are sent, in each test that uses
        // them.
        shadowOf(webView).webViewClient.onPageFinished(webView, "about:blank")
        ShadowLooper.idleMainLooper()
        val landing = "${server.url}/landing?placement=5"
        // An mraid open URL carrying the encoded landing URL starts an intent for the decoded URL.
        // A plain link to the landing page then does the same, and each counts as one click.
        page(webView, "mraid://open?url=" + URLEncoder.encode(landing, "UTF-8"))
        assertEquals(landing, shadowOf(activity).nextStartedActivity.dataString)
        page(webView, landing)
        val opened: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(landing, opened.dataString)
        waitFor { events.events.count { it == "click" } == 2 }
        page(webView, "mraid://close")
        waitFor { events.events.contains("resume") }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun creativeWithItsOwnCloseGetsNoNativeButton() {
        val activity = show()
        val webView = webView(activity)
        shadowOf(webView).webViewClient.onPageFinished(webView, "about:blank")
        page(webView, "mraid://useCustomClose?useCustomClose=true")
        // Sleeps in real time past the close button delay before idling the looper, so without
        // custom close the button would already be visible.
        Thread.sleep(1500)
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.closeButton).visibility)
    }

    @Test
    fun backClosesAndTheViewabilityPollingEnds() {
        val activity = show()
        activity.onBackPressed()
        waitFor { events.events.contains("resume") }
        assertTrue(activity.isFinishing)
        // After closing, idling one second must leave nothing scheduled on the main looper,
        // showing that no repeating check is still posted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(Duration.ZERO, ShadowLooper.shadowMainLooper().nextScheduledTaskTime)
    }
}
