/*
 * Robolectric tests of the rewarded end card. One plays placement 5, whose VAST carries a 2x2 PNG
 * companion, through ShownRewarded, and follows the card as it goes from hidden to shown, clicked
 * and closed. The other drives an EndCardView with HTML content directly and counts its ready
 * callbacks.
 */
package com.melnoto.sdk

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.webkit.WebView
import com.melnoto.sdk.endcard.AdViewCallback
import com.melnoto.sdk.endcard.EndCardListener
import com.melnoto.sdk.endcard.EndCardView
import com.melnoto.sdk.model.ContentItem
import com.melnoto.sdk.model.ContentType
import com.melnoto.sdk.stub.AdServer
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
class RewardedEndCardTest {
    private val server = AdServer(mapOf(5 to AdServer.Ad(endCard = true)))
    private val app = freshApp().also { System.setProperty("http.agent", "Robolectric") }

    @After
    fun stop() = server.close()

    @Test
    fun companionShowsAfterTheVideoAndIsClickedAndClosed() {
        val shown = ShownRewarded(app, 5)
        val activity = shown.activity
        val events = shown.events
        val endCard = activity.endCardLayout!!.getChildAt(0) as EndCardView
        assertEquals(View.GONE, endCard.visibility)

        // Four more seconds of looper time pass the end of the 3000 ms clip that ShownRewarded
        // registers, after which the card is expected to be visible.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertEquals(View.VISIBLE, activity.endCardLayout!!.visibility)
        assertEquals(View.VISIBLE, endCard.visibility)
        val image = endCard.imageView!!
        assertEquals(View.VISIBLE, image.visibility)
        // The server's PNG is 2 pixels wide, so a width of 2 shows that the downloaded image is
        // the one displayed.
        assertEquals(2, (image.drawable as BitmapDrawable).bitmap?.width)
        waitFor { server.hits.any { it.startsWith("/endcard-view?placement=5") } }

        image.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("${server.url}/endcard-landing?placement=5", shadowOf(activity).nextStartedActivity.dataString)
        activity.closeButtonLayout!!.closeButton.performClick()
        ShadowLooper.idleMainLooper()
        // The reward arrived with the video's end, before the card was clicked, and closing
        // reports resume and finishes the activity.
        assertEquals(listOf("receive:Vexaro", "pause", "reward", "click", "resume"), events.log)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun htmlCardIsReadyOnceItsPageHasLoadedAndMayBeDismissedWithoutListener() {
        val card = EndCardView(app)
        // Dismissing a card that has no listener set yet must not throw.
        AdViewCallback(card).onDismissed()
        var ready = 0
        card.setEndCardViewListener(object : EndCardListener { override fun onReady(muted: Boolean?) { ready++ } })
        // The HTML card is expected in a WebView that is the first child of videoView. onReady
        // waits for onPageFinished, which the test calls itself through the shadow's client.
        card.showEndCard(ContentItem(ContentType.HTML_RESOURCE, "<p>card</p>"), "end_card")
        val webView = card.videoView!!.getChildAt(0) as WebView
        shadowOf(webView).webViewClient.onPageFinished(webView, "about:blank")
        ShadowLooper.idleMainLooper()
        assertEquals(1, ready)
    }
}
