/*
 * Tests of showing placement 5, a default rewarded ad from AdServer. They cover the video being
 * played, clicked, rewarded at its end and closed; the player pausing and resuming with the
 * activity; and an ad more than thirty minutes old being refused. ShownRewarded registers a 3000
 * ms clip and then runs 1100 ms, so three more seconds of looper time reach the end of the video.
 */
package com.melnoto.sdk

import android.app.Activity
import android.view.View
import com.melnoto.sdk.activity.AdContext
import com.melnoto.sdk.rewarded.RewardedVideoAdapter
import com.melnoto.sdk.stub.AdServer
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RewardedShowTest {
    private val server = AdServer(mapOf(5 to AdServer.Ad()))
    private val app = freshApp().also { System.setProperty("http.agent", "Robolectric") }

    @After
    fun stop() = server.close()

    @Test
    fun videoPlaysRewardsOnItsEndAndReportsClickAndClose() {
        val shown = ShownRewarded(app, 5, muteOnStart = true)
        val ad = shown.ad
        val events = shown.events
        val activity = shown.activity
        assertTrue(AdContext.currentAdData!!.ad.muteOnStart)
        // The impression tracker fires once the video is showing; so far only pause has been
        // reported.
        waitFor { server.hits.any { it.startsWith("/vast-impression") } }
        assertEquals(listOf("receive:Vexaro", "pause"), events.log)

        activity.videoView!!.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("${server.url}/landing?placement=5", shadowOf(activity).nextStartedActivity.dataString)
        val close = activity.findViewById<View>(R.id.rtbsdk_button_fullscreen_close)
        // findViewById may give null at this point, and a missing button counts as not visible.
        assertFalse(close?.visibility == View.VISIBLE)

        // These three seconds end the clip, which grants the reward and shows the close button.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(listOf("receive:Vexaro", "pause", "click", "reward"), events.log)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rtbsdk_button_fullscreen_close).visibility)
        activity.findViewById<View>(R.id.rtbsdk_button_fullscreen_close).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("receive:Vexaro", "pause", "click", "reward", "resume"), events.log)
        assertTrue(activity.isFinishing)
        // An ad that has finished showing cannot be shown again.
        assertFalse(ad.show(activity))
    }

    @Test
    fun backgroundingPausesThePlayerAndReturningResumesIt() {
        val shown = ShownRewarded(app, 5)
        val player = shown.activity.adController!!.presenter!!.mediaPlayer!!
        assertTrue(player.isPlaying)
        shown.controller.pause()
        assertFalse(player.isPlaying)
        shown.controller.resume()
        assertTrue(player.isPlaying)
    }

    @Test
    fun anAdPastItsThirtyMinutesIsNotShown() {
        val ad = RTBRewardedVideoAd(app)
        val events = RewardedEvents().also { ad.delegate = it }
        ad.load(RTBRewardedVideoRequestConfiguration(5, "com.example.app"))
        waitFor { events.log.isNotEmpty() }
        // The private presenter field is reached by reflection. Moving its lastEventTime back 31
        // minutes makes show refuse the ad and, once the looper runs, report fail.
        val presenter = RTBRewardedVideoAd::class.java.getDeclaredField("presenter").apply { isAccessible = true }.get(ad)
        (presenter as RewardedVideoAdapter).lastEventTime -= 31 * 60 * 1000L
        assertFalse(ad.show(Robolectric.buildActivity(Activity::class.java).setup().get()))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("receive:Vexaro", "fail"), events.log)
    }
}
