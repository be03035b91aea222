/*
 * Tests banner auctions that include DSP adapters supplied by the app. Before the bid request,
 * each adapter's loadSignals reports a token through the signals delegate, and every token appears
 * as a query parameter. The bidder name returned by the server then picks the adapter that gets
 * renderCreative, and that adapter's own view ends up inside the banner. Clicks, pauses and
 * resumes that the adapter reports through its ad delegate reach the banner's delegate only once
 * the main looper runs. One test covers RTBBannerView and the other covers RTBBannerAd.
 */
package com.melnoto.sdk

import android.view.ViewGroup
import android.widget.TextView
import com.melnoto.sdk.protocols.RTBBidderExtraInfo
import com.melnoto.sdk.protocols.RTBDSPBannerDelegate
import com.melnoto.sdk.protocols.RTBDSPBannerProtocol
import com.melnoto.sdk.stub.AdServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BannerDspTest {
    /**
     * Placement 3 is won by bidder dspA at 2.5, so the adapter named dspA must be the one that
     * renders.
     */
    private val server = AdServer(mapOf(3 to AdServer.Ad(bidder = "dspA", price = 2.5)))
    private val app = freshApp()
    private val activity = startedActivity()
    private val heard = mutableListOf<String>()

    /** A DSP adapter as an app would give one: its signal, and its own view for the creative. */
    private inner class Adapter(private val name: String) : RTBDSPBannerProtocol {
        // Held so that loadSignals can answer synchronously. loadSignals throws if
        // setSignalsDelegate was not called first.
        private var signals: RTBDSPDelegate? = null
        var delegate: RTBDSPBannerDelegate? = null
        var creative: String? = null
        var extra: RTBBidderExtraInfo? = null
        val view = TextView(activity)
        override fun getBidderName() = name
        override fun setSignalsDelegate(delegate: RTBDSPDelegate) { signals = delegate }
        // The token key and value are built from the name: dspA gives dspA_token=t-dspA, which the
        // test reads back from the query.
        override fun loadSignals() = signals!!.didCollectSignals(this, mapOf("${name}_token" to "t-$name"))
        override fun setAdDelegate(delegate: RTBDSPBannerDelegate?) { this.delegate = delegate }
        override fun getBannerView() = view
        // Stores what the SDK passed and reports success at once through the ad delegate. That
        // call is what produces the receive event.
        override fun renderCreative(creative: String, extraInfo: RTBBidderExtraInfo) {
            this.creative = creative; extra = extraInfo
            delegate!!.dspAdViewDidReceiveAd(this, name)
        }
    }

    @After
    fun stop() = server.close()

    @Test
    fun winningAdapterRendersTheCreativeAndItsViewIsShown() {
        val winner = Adapter("dspA")
        val other = Adapter("dspB")
        val banner = RTBBannerView(activity)
        activity.setContentView(banner)
        // The winner is listed second, so the choice must rest on the bidder name and not on list
        // order.
        banner.dspAdapters = listOf(other, winner)
        banner.delegate = object : RTBBannerViewDelegate {
            override fun bannerViewDidReceiveAd(bannerView: RTBBannerView, bidInfo: RTBBidInfo, networkName: String) { heard += "receive ${bidInfo.priceCPM} $networkName" }
            override fun bannerViewDidFailToReceiveAd(bannerView: RTBBannerView, error: String, networkName: String) { heard += "fail $error" }
            override fun bannerViewDidRecordClick(bannerView: RTBBannerView, networkName: String) { heard += "click $networkName" }
            override fun bannerViewDidPauseForAd(bannerView: RTBBannerView, networkName: String) { heard += "pause $networkName" }
            override fun bannerViewDidResumeAfterAd(bannerView: RTBBannerView, networkName: String) { heard += "resume $networkName" }
            override fun bannerViewDidFailToRender(error: String, networkName: String) { heard += "render-fail" }
        }
        banner.load(RTBBannerRequestConfiguration(3, "com.example.app"))
        waitFor { heard.isNotEmpty() }

        val query = server.bidRequests.single()
        assertEquals("t-dspA" to "t-dspB", query["dspA_token"] to query["dspB_token"])
        // The creative reaches the adapter with the price macro still unexpanded, while the
        // impression URL below already carries the price 2.5.
        assertEquals("<a href=\"${server.url}/landing?placement=3\">Ad for placement 3, 320x50, price \${AUCTION_PRICE}</a>", winner.creative)
        assertEquals("${server.url}/impression?placement=3&price=2.5", winner.extra!!.impressionUrl)
        assertEquals("${server.url}/click?placement=3", winner.extra!!.clickUrl)
        assertNull(other.creative)
        // In RTBBannerView the adapter's view sits inside a container, and that container is a
        // direct child of the banner.
        assertSame(banner, (winner.view.parent as ViewGroup).parent)

        winner.delegate!!.dspAdViewDidRecordClick(winner, "dspA")
        winner.delegate!!.dspAdViewDidPauseForAd(winner, "dspA")
        winner.delegate!!.dspAdViewDidResumeAfterAd(winner, "dspA")
        // The three delegate calls above are only seen in heard after idling the main looper.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("receive 2.5 dspA", "click dspA", "pause dspA", "resume dspA"), heard)
    }

    @Test
    fun bannerAdHandsTheCreativeToTheWinningAdapterToo() {
        val winner = Adapter("dspA")
        val ad = RTBBannerAd(activity, RTBBannerSize.banner320x50)
        ad.dspAdapters = listOf(winner)
        ad.delegate = object : RTBBannerAdDelegate {
            override fun bannerAdDidReceiveAd(bidInfo: RTBBidInfo, networkName: String) { heard += "receive $networkName" }
            override fun bannerAdDidFailToReceiveAd(errorMessage: String, networkName: String) { heard += "fail $errorMessage" }
            override fun bannerAdDidRecordClick(networkName: String) { heard += "click $networkName" }
            override fun bannerAdDidPauseForAd(networkName: String) {}
            override fun bannerAdDidResumeAfterAd(networkName: String) {}
            override fun bannerAdDidFailToRender(error: String, networkName: String) {}
        }
        ad.load(RTBBannerRequestConfiguration(3, "com.example.app"))
        waitFor { heard.isNotEmpty() }
        assertEquals("t-dspA", server.bidRequests.single()["dspA_token"])
        // For RTBBannerAd the adapter's view is a direct child of getBannerView, with no container
        // between them.
        assertSame(ad.getBannerView(), winner.view.parent)
        winner.delegate!!.dspAdViewDidRecordClick(winner, "dspA")
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("receive dspA", "click dspA"), heard)
    }
}
