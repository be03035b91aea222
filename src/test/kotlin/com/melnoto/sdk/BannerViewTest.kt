/*
 * Tests RTBBannerView as a view that loads its own ad. It is put on screen at construction and
 * given a size and a placement. After load it shows the creative HTML in its web view and reports
 * receive, click, pause and resume to its delegate. A failing placement leaves the view with no
 * children.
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
class BannerViewTest {
    /**
     * Only placement 5 has an ad, priced at 1.5.
     */
    private val server = AdServer(mapOf(5 to AdServer.Ad(price = 1.5)))
    private val app = freshApp()
    private val activity = startedActivity()
    private val heard = mutableListOf<String>()
    private val banner = RTBBannerView(activity).apply {
        activity.setContentView(this)
        delegate = object : RTBBannerViewDelegate {
            override fun bannerViewDidReceiveAd(bannerView: RTBBannerView, bidInfo: RTBBidInfo, networkName: String) { heard += "receive $bidInfo" }
            override fun bannerViewDidFailToReceiveAd(bannerView: RTBBannerView, error: String, networkName: String) { heard += "fail $error" }
            override fun bannerViewDidRecordClick(bannerView: RTBBannerView, networkName: String) { heard += "click $networkName" }
            override fun bannerViewDidPauseForAd(bannerView: RTBBannerView, networkName: String) { heard += "pause" }
            override fun bannerViewDidResumeAfterAd(bannerView: RTBBannerView, networkName: String) { heard += "resume" }
            override fun bannerViewDidFailToRender(error: String, networkName: String) { heard += "render-fail" }
        }
    }

    @After
    fun stop() = server.close()

    @Test
    fun loadShowsTheCreativeAndReportsClickPauseAndResume() {
        // The size is set before load, so the creative below is made for 300x250.
        banner.bannerSize = RTBBannerSize.banner300x250
        banner.load(RTBBannerRequestConfiguration(5, "com.example.app"))
        waitFor { heard.isNotEmpty() }
        assertEquals("receive RTBBidInfo(priceCPM=1.5, bidder='standin', creativeId=creative-5, campaignId=campaign-5)", heard[0])
        assertEquals("b", server.bidRequests.single()["c"])
        // The creative is wrapped in a body element, and its link points at the server's landing
        // URL, which the click below taps.
        assertTrue(banner.shownHtml()!!.contains("<body><a href=\"${server.url}/landing?placement=5\">Ad for placement 5, 300x250, price 1.5</a></body>"))

        banner.clickCreative("${server.url}/landing?placement=5")
        assertEquals("${server.url}/landing?placement=5", shadowOf(activity).nextStartedActivity.dataString)
        returnToApp()
        // Only the click entry carries the network name, so it is compared here, while pause and
        // resume are recorded without it.
        assertEquals(listOf("click Bidvale", "pause", "resume"), heard.drop(1))
    }

    @Test
    fun unknownPlacementFails() {
        banner.load(RTBBannerRequestConfiguration(9, "com.example.app"))
        waitFor { heard.isNotEmpty() }
        assertEquals(listOf("fail No ad for placement 9"), heard)
        assertEquals(0, banner.childCount)
    }
}
