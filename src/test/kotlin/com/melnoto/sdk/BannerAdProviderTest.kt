/*
 * Tests the static banner path: a bid is loaded through a load delegate, turned into a view by
 * getBannerView, and that view's web view content and click handling are checked against a local
 * ad server. The bid and error fields are written from delegate callbacks and read by waitFor on
 * the test thread, hence @Volatile. Interaction callbacks append to heard, so the tests can assert
 * their order. A hybrid native loader is also shown to yield a banner bid that the same
 * getBannerView renders.
 */
package com.melnoto.sdk

import android.view.View
import com.melnoto.sdk.stub.AdServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BannerAdProviderTest {
    /**
     * Placement 4 bids 3.0. Placement 8 answers as a hybrid banner with no price given, and the
     * hybrid test sees that bid rendered as 1.25. Placement 1 has no entry and fails with a "No ad
     * for placement" message.
     */
    private val server = AdServer(mapOf(4 to AdServer.Ad(price = 3.0), 8 to AdServer.Ad(hybridBanner = true)))
    private val app = freshApp()
    private val activity = startedActivity()
    private val heard = mutableListOf<String>()
    @Volatile private var bid: RTBBannerBid? = null
    @Volatile private var error: String? = null

    private val interaction = object : RTBBannerAdInteractionDelegate {
        override fun bannerAdDidRecordClick() { heard += "click" }
        override fun bannerAdDidPauseForAd() { heard += "pause" }
        override fun bannerAdDidResumeAfterAd() { heard += "resume" }
        override fun bannerAdDidFailToRender(error: String) { heard += "render-fail" }
    }

    private fun show(bid: RTBBannerBid): View =
        RTBBannerAdProvider.getBannerView(app, bid, interaction).also { activity.setContentView(it) }

    @After
    fun stop() = server.close()

    private fun load(placement: Int) {
        RTBBannerAdProvider.loadBannerAd(app, RTBBannerSize.banner320x50, RTBBannerRequestConfiguration(placement, "com.example.app"),
            object : RTBBannerAdLoadDelegate {
                override fun bannerAdDidReceiveAd(bannerBid: RTBBannerBid) { bid = bannerBid }
                override fun bannerAdDidFailToReceiveAd(errorMessage: String) { error = errorMessage }
            })
        // Waits until either delegate method has fired, so later asserts may read bid with !! only
        // on the success path.
        waitFor { bid != null || error != null }
    }

    @Test
    fun loadedBidIsShownByTheViewAndReportsInteraction() {
        load(4)
        assertEquals(3.0f, bid!!.priceCPM)
        val view = show(bid!!)
        assertTrue(view.shownHtml()!!.contains("Ad for placement 4, 320x50, price 3.0"))
        view.clickCreative("${server.url}/landing?placement=4")
        assertEquals("${server.url}/landing?placement=4", shadowOf(app).nextStartedActivity.dataString)
        returnToApp()
        assertEquals(listOf("click", "pause", "resume"), heard)
    }

    @Test
    fun unknownPlacementFails() {
        load(1)
        assertEquals("No ad for placement 1", error)
    }

    @Test
    fun hybridBannerBidIsShownTheSameWay() {
        RTBHybridNativeAdLoader(app, object : RTBHybridNativeAdLoadDelegate {
            override fun hybridNativeAdDidReceiveNativeAd(nativeAd: RTBNativeAd, bidInfo: RTBBidInfo, networkName: String) {}
            override fun hybridNativeAdDidReceiveBannerAd(bannerBid: RTBBannerBid, networkName: String) { bid = bannerBid }
            override fun hybridNativeAdDidFailToReceiveAd(errorMessage: String, networkName: String) { error = errorMessage }
        }).load(RTBHybridNativeAdRequestConfiguration(8, "com.example.app"))
        waitFor { bid != null || error != null }
        assertTrue(show(bid!!).shownHtml()!!.contains("Ad for placement 8, 320x50, price 1.25"))
    }
}
