/*
 * Tests of loading rewarded video ads against AdServer, plus two helpers that the other rewarded
 * tests share. ShownRewarded loads an ad, shows it and starts the full-screen activity with its
 * video playing, while RewardedEvents logs the delegate's callbacks in order. The inventory covers
 * a plain ad, an unplayable media type, a missing media file, a VAST wrapper and a bid won by a
 * bidder named dsp, which a fake adapter renders. Each load waits for the first logged callback;
 * the test then checks which callback it was, what the server was asked for and what was cached.
 */
package com.melnoto.sdk

import android.app.Activity
import android.app.Application
import com.melnoto.sdk.activity.AdContext
import com.melnoto.sdk.cache.FileCache
import com.melnoto.sdk.internal.vast.rewarded.activity.VastRewardedActivity
import com.melnoto.sdk.protocols.RTBBidderExtraInfo
import com.melnoto.sdk.protocols.RTBDSPRewardedVideoDelegate
import com.melnoto.sdk.protocols.RTBDSPRewardedVideoProtocol
import com.melnoto.sdk.stub.AdServer
import java.util.concurrent.CopyOnWriteArrayList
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Loads the placement's rewarded ad, shows it and starts the activity that show() asked for, its video playing. */
class ShownRewarded(app: Application, placement: Int, muteOnStart: Boolean = false) {
    val ad = RTBRewardedVideoAd(app)
    /**
     * This is set in a property initializer, which runs before init, so the delegate is in place
     * when load starts.
     */
    val events = RewardedEvents().also { ad.delegate = it }
    val controller: ActivityController<VastRewardedActivity>
    val activity: VastRewardedActivity

    init {
        ad.load(RTBRewardedVideoRequestConfiguration(placement, "com.example.app", muteOnStart))
        waitFor { events.log.isNotEmpty() }
        assertTrue(ad.show(Robolectric.buildActivity(Activity::class.java).setup().get()))
        // The cached video path is registered as a 3000 ms clip with no preparation delay. This
        // has to happen before the activity is built, because Robolectric's media player shadow
        // rejects a data source it has no info for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AdContext.currentAdData!!.videoFilePath), ShadowMediaPlayer.MediaInfo(3000, 0))
        // The activity is built from the intent that show() started on the application, so it
        // receives that intent's extras.
        controller = Robolectric.buildActivity(VastRewardedActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        activity = controller.get()
        // Running 1100 ms of looper time lets playback start before callers inspect the activity.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS)
    }
}

/** What a rewarded ad's delegate heard, in order. */
class RewardedEvents : RTBRewardedVideoDelegate {
    val log = CopyOnWriteArrayList<String>()
    var bid: RTBBidInfo? = null
    var error: String? = null
    override fun rewardedVideoAdDidReceiveAd(ad: RTBRewardedVideoAd, bidInfo: RTBBidInfo, adNetworkName: String) {
        bid = bidInfo; log += "receive:$adNetworkName"
    }
    override fun rewardedVideoAdDidFailToReceiveAd(ad: RTBRewardedVideoAd, error: String, adNetworkName: String) {
        this.error = error; log += "fail"
    }
    override fun rewardedVideoAdDidRecordClick(ad: RTBRewardedVideoAd, adNetworkName: String) { log += "click" }
    override fun rewardedVideoAdDidPauseForAd(ad: RTBRewardedVideoAd, adNetworkName: String) { log += "pause" }
    override fun rewardedVideoAdDidResumeAfterAd(ad: RTBRewardedVideoAd, adNetworkName: String) { log += "resume" }
    override fun rewardedVideoAdDidReceiveReward(ad: RTBRewardedVideoAd, adNetworkName: String) { log += "reward" }
}

@RunWith(RobolectricTestRunner::class)
class RewardedLoadTest {
    /**
     * Placement 5 is priced 3.0. Placement 6 names a Flash media type, and 7 points its media file
     * at a path the server answers with 404. Placement 8 wraps the ad in a Wrapper whose tag URI
     * leads back to the server, and 9 is won by the bidder dsp.
     */
    private val server = AdServer(mapOf(
        5 to AdServer.Ad(price = 3.0), 6 to AdServer.Ad(mediaType = "application/x-shockwave-flash"),
        7 to AdServer.Ad(mediaFound = false), 8 to AdServer.Ad(wrapper = true), 9 to AdServer.Ad(bidder = "dsp")))
    private val app = freshApp()

    @After
    fun stop() = server.close()

    /**
     * Load must accept the request. The optional ad parameter lets a test set adapters beforehand
     * or inspect the ad afterwards.
     */
    private fun load(placement: Int, ad: RTBRewardedVideoAd = RTBRewardedVideoAd(app)) = RewardedEvents().also {
        ad.delegate = it
        assertTrue(ad.load(RTBRewardedVideoRequestConfiguration(placement, "com.example.app")))
        waitFor { it.log.isNotEmpty() }
    }

    @Test
    fun vastIsParsedItsMediaCachedAndTheAdReceived() {
        val ad = RTBRewardedVideoAd(app)
        val events = load(5, ad)
        assertEquals(listOf("receive:Vexaro"), events.log)
        assertEquals(3.0f, events.bid!!.priceCPM)
        assertEquals("creative-5", events.bid!!.creativeId)
        // The media file was fetched, and its cached copy holds the 4096 bytes the server sends
        // for any .mp4. That copy must be the only file in the cache directory whose name starts
        // with video_.
        assertTrue(server.hits.contains("/video-5.mp4"))
        assertEquals(4096L, FileCache.cacheDir(app)!!.listFiles()!!.single { it.name.startsWith("video_") }.length())
        // An ad that already holds a loaded ad refuses another load.
        assertFalse(ad.load(RTBRewardedVideoRequestConfiguration(5, "com.example.app")))
    }

    @Test
    fun wrapperTagIsFetchedAndParsed() {
        assertEquals(listOf("receive:Vexaro"), load(8).log)
        // The wrapper's tag URI was fetched, and the server answered it with the ad unwrapped,
        // whose media file was then cached.
        assertTrue(server.hits.containsAll(listOf("/vast-8.xml", "/video-8.mp4")))
    }

    @Test
    fun noUsableMediaFileMissingMediaOrNoAdFail() {
        load(6).error.let { assertTrue(it, it!!.contains("no supported media file")) }
        // Two hits on the 404 path mean the download is tried twice before the caching failure is
        // reported.
        assertTrue(load(7).error!!.contains("Caching the media file failed"))
        assertEquals(2, server.hits.count { it == "/missing-7.mp4" })
        assertEquals("No ad for placement 4", load(4).error)
    }

    /**
     * A fake DSP adapter. It reports empty signals as soon as it receives a signals delegate,
     * records each creative it is asked to render, and reports no fill or fill depending on fails.
     * It grants a reward as soon as it is shown.
     */
    private class Adapter : RTBDSPRewardedVideoProtocol {
        var delegate: RTBDSPRewardedVideoDelegate? = null
        val creatives = CopyOnWriteArrayList<String>()
        var fails = false
        override fun getBidderName() = "dsp"
        override fun setSignalsDelegate(delegate: RTBDSPDelegate) = delegate.didCollectSignals(this, emptyMap())
        override fun loadSignals() {}
        override fun setAdDelegate(delegate: RTBDSPRewardedVideoDelegate?) { this.delegate = delegate }
        override fun renderCreative(creative: String, extraInfo: RTBBidderExtraInfo) {
            creatives += creative
            if (fails) delegate!!.dspAdViewDidFailToReceiveAd(this, "no fill", "dsp") else delegate!!.dspAdViewDidReceiveAd(this, "dsp")
        }
        override fun show(activity: Activity) = true.also { delegate!!.dspAdViewDidReceiveReward(this, "dsp") }
    }

    @Test
    fun winningDspAdapterRendersTheCreative() {
        val adapter = Adapter()
        val ad = RTBRewardedVideoAd(app).apply { dspAdapters = listOf(adapter) }
        // The winning bidder's name matches the adapter's, so the VAST markup goes to
        // renderCreative, and the network name logged is dsp.
        val events = load(9, ad)
        assertEquals(listOf("receive:dsp"), events.log)
        assertTrue(adapter.creatives.single().contains("<VAST"))
        // The first show succeeds and relays the adapter's reward. A second show is refused, and
        // after that a new load is accepted.
        assertTrue(ad.show(Activity()))
        assertEquals(listOf("receive:dsp", "reward"), events.log)
        assertFalse(ad.show(Activity()))
        assertTrue(ad.load(RTBRewardedVideoRequestConfiguration(9, "com.example.app")))
    }

    @Test
    fun dspAdapterThatFailsToRenderFreesTheBid() {
        val ad = RTBRewardedVideoAd(app).apply { dspAdapters = listOf(Adapter().apply { fails = true }) }
        // A render failure reaches the delegate as fail and leaves the ad free to load again.
        assertEquals(listOf("fail"), load(9, ad).log)
        assertTrue(ad.load(RTBRewardedVideoRequestConfiguration(9, "com.example.app")))
    }
}
