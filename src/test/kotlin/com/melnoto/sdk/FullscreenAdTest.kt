/*
 * Tests loading and showing a fullscreen ad without its activity. A loaded ad refuses a second
 * load until it is shown or its load fails, as load's Boolean result shows. When a DSP adapter is
 * given and the server's bidder matches its name, the adapter gets the creative and is asked to
 * show it. The adapter's delegate calls are forwarded to the ad's delegate. FullscreenEvents
 * records those calls and is also used by FullscreenActivityTest.
 */
package com.melnoto.sdk

import android.app.Activity
import com.melnoto.sdk.protocols.RTBBidderExtraInfo
import com.melnoto.sdk.protocols.RTBDSPInterstitialDelegate
import com.melnoto.sdk.protocols.RTBDSPInterstitialProtocol
import com.melnoto.sdk.stub.AdServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Records what an RTBFullscreenDelegate hears, as "event" or "event:detail". */
class FullscreenEvents : RTBFullscreenDelegate {
    /**
     * CopyOnWriteArrayList lets waitFor read the list while delegate callbacks add to it.
     */
    val events = java.util.concurrent.CopyOnWriteArrayList<String>()
    var bid: RTBBidInfo? = null
    override fun fullscreenAdDidReceiveAd(fullscreenAd: RTBFullscreenAd, bidInfo: RTBBidInfo, networkName: String) {
        bid = bidInfo; events.add("receive")
    }
    override fun fullscreenAdDidFailToReceiveAd(fullscreenAd: RTBFullscreenAd, error: String, networkName: String) {
        events.add("fail:$error")
    }
    override fun fullscreenAdDidRecordClick(fullscreenAd: RTBFullscreenAd, networkName: String) { events.add("click") }
    override fun fullscreenAdDidPauseForAd(fullscreenAd: RTBFullscreenAd, networkName: String) { events.add("pause") }
    override fun fullscreenAdDidResumeAfterAd(fullscreenAd: RTBFullscreenAd, networkName: String) { events.add("resume") }
}

@RunWith(RobolectricTestRunner::class)
class FullscreenAdTest {
    /**
     * Placement 3 bids 1.5 for the default bidder. Placement 4 is won by bidder dsp at the default
     * price, which the asserts show as 1.25.
     */
    private val server = AdServer(mapOf(3 to AdServer.Ad(price = 1.5), 4 to AdServer.Ad(bidder = "dsp")))
    private val app = freshApp()
    private val events = FullscreenEvents()
    private val ad = RTBFullscreenAd(app).also { it.delegate = events }

    @After
    fun stop() = server.close()

    private fun load(placement: Int) = ad.load(RTBFullscreenRequestConfiguration(placement, "com.example.app"))

    @Test
    fun loadGivesTheBidAndRefusesASecondLoadBeforeShow() {
        assertTrue(load(3))
        waitFor { events.events.isNotEmpty() }
        assertEquals(listOf("receive"), events.events)
        assertEquals(1.5f, events.bid!!.priceCPM)
        assertEquals("standin", events.bid!!.bidder)
        assertEquals("3", server.bidRequests.single()["placementId"])
        // The bid is still held because it was not shown, so load returns false.
        assertFalse(load(3))
    }

    @Test
    fun unknownPlacementFails() {
        load(99)
        waitFor { events.events.isNotEmpty() }
        assertTrue(events.events.single(), events.events.single().startsWith("fail:"))
        // After a failure no bid is held, so a new load is accepted.
        assertTrue(load(99))
    }

    /**
     * Interstitial adapter named dsp. It sends a dspToken signal, stores the creative and extra
     * info, and reports fill or failure at once depending on fails. show records the activity and
     * reports a pause.
     */
    private class Adapter : RTBDSPInterstitialProtocol {
        var delegate: RTBDSPInterstitialDelegate? = null
        var creative: String? = null
        var extra: RTBBidderExtraInfo? = null
        var shownIn: Activity? = null
        var fails = false
        override fun getBidderName() = "dsp"
        override fun setSignalsDelegate(delegate: RTBDSPDelegate) { signals = delegate }
        var signals: RTBDSPDelegate? = null
        override fun loadSignals() { signals!!.didCollectSignals(this, mapOf("dspToken" to "t1")) }
        override fun setAdDelegate(delegate: RTBDSPInterstitialDelegate?) { this.delegate = delegate }
        override fun renderCreative(creative: String, extraInfo: RTBBidderExtraInfo) {
            this.creative = creative; extra = extraInfo
            if (fails) delegate!!.dspAdViewDidFailToReceiveAd(this, "no fill", "dsp") else delegate!!.dspAdViewDidReceiveAd(this, "dsp")
        }
        override fun show(activity: Activity): Boolean {
            shownIn = activity
            delegate!!.dspAdViewDidPauseForAd(this, "dsp")
            return true
        }
    }

    @Test
    fun winningDspAdapterRendersAndShows() {
        val adapter = Adapter()
        ad.dspAdapters = listOf(adapter)
        load(4)
        waitFor { events.events.isNotEmpty() }
        assertEquals(listOf("receive"), events.events)
        assertTrue(adapter.creative!!.contains("price 1.25"))
        assertEquals("${server.url}/impression?placement=4&price=1.25", adapter.extra!!.impressionUrl)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(ad.show(activity))
        assertSame(activity, adapter.shownIn)
        assertEquals(listOf("receive", "pause"), events.events)
        // Once the adapter has shown the ad, a second show returns false.
        assertFalse(ad.show(activity))
        // Once shown, the next ad can be loaded.
        assertTrue(load(4))
    }

    @Test
    fun dspAdapterThatFailsToRenderFreesTheBid() {
        ad.dspAdapters = listOf(Adapter().apply { fails = true })
        load(4)
        waitFor { events.events.isNotEmpty() }
        // The adapter's failure message reaches the ad's delegate unchanged.
        assertEquals(listOf("fail:no fill"), events.events)
        assertTrue(load(4))
    }
}
