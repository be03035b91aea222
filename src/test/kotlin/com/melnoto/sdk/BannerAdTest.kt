/*
 * Tests the instance-based banner ad. Load fetches a bid for the size given at construction, the
 * delegate reports it with its bid info and network name, and getBannerView returns a view that
 * shows the creative. The view can be taken and attached before load, and it fills in when the bid
 * arrives. The first entry in heard is always the receive or fail line.
 */
package com.melnoto.sdk

import com.melnoto.sdk.stub.AdServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BannerAdTest {
    /**
     * Only placement 6 has an ad, with bidder house and no price set, which the asserts show as
     * 1.25.
     */
    private val server = AdServer(mapOf(6 to AdServer.Ad(bidder = "house")))
    private val app = freshApp()
    private val activity = startedActivity()
    private val heard = mutableListOf<String>()
    private val ad = RTBBannerAd(activity, RTBBannerSize.banner728x90).apply {
        delegate = object : RTBBannerAdDelegate {
            override fun bannerAdDidReceiveAd(bidInfo: RTBBidInfo, networkName: String) { heard += "receive $bidInfo $networkName" }
            override fun bannerAdDidFailToReceiveAd(errorMessage: String, networkName: String) { heard += "fail $errorMessage" }
            override fun bannerAdDidRecordClick(networkName: String) { heard += "click" }
            override fun bannerAdDidPauseForAd(networkName: String) { heard += "pause" }
            override fun bannerAdDidResumeAfterAd(networkName: String) { heard += "resume" }
            override fun bannerAdDidFailToRender(error: String, networkName: String) { heard += "render-fail" }
        }
    }

    @After
    fun stop() = server.close()

    @Test
    fun loadThenGetBannerViewShowsTheCreative() {
        ad.load(RTBBannerRequestConfiguration(6, "com.example.app"))
        waitFor { heard.isNotEmpty() }
        assertEquals("receive RTBBidInfo(priceCPM=1.25, bidder='house', creativeId=creative-6, campaignId=campaign-6) Bidvale", heard[0])
        // The banner728x90 size given at construction reaches the bid request as w=728.
        assertEquals("728", server.bidRequests.single()["w"])

        val view = ad.getBannerView()
        activity.setContentView(view)
        assertTrue(view.shownHtml()!!.contains("Ad for placement 6, 728x90, price 1.25"))
        view.clickCreative("${server.url}/landing?placement=6")
        assertEquals("${server.url}/landing?placement=6", shadowOf(activity).nextStartedActivity.dataString)
        returnToApp()
        // drop(1) skips the receive entry, so only the order of click, pause and resume is
        // compared.
        assertEquals(listOf("click", "pause", "resume"), heard.drop(1))
    }

    @Test
    fun viewTakenBeforeTheLoadShowsTheAdWhenItArrives() {
        activity.setContentView(ad.getBannerView())
        ad.load(RTBBannerRequestConfiguration(6, "com.example.app"))
        waitFor { heard.isNotEmpty() }
        assertTrue(ad.getBannerView().shownHtml()!!.contains("Ad for placement 6"))
    }

    @Test
    fun unknownPlacementFails() {
        ad.load(RTBBannerRequestConfiguration(2, "com.example.app"))
        waitFor { heard.isNotEmpty() }
        assertEquals(listOf("fail No ad for placement 2"), heard)
    }
}
