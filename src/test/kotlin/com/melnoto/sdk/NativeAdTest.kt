/*
 * Robolectric tests of the native and hybrid native loaders against a local AdServer holding two
 * placements: 7, a native ad priced 2.0, and 8, which answers hybrid requests with a banner. Every
 * load reports to a Result, and whichever outcome callback comes first releases its latch.
 * awaitOnMain keeps the main looper running meanwhile, so that posted callbacks can arrive. The
 * server field must be built before any load, because its constructor sets the endpoint system
 * property to its own address.
 */
package com.melnoto.sdk

import android.app.Activity
import android.content.Intent
import com.melnoto.sdk.stub.AdServer
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeAdTest {
    private val server = AdServer(mapOf(7 to AdServer.Ad(price = 2.0), 8 to AdServer.Ad(hybridBanner = true)))
    private val app = freshApp()

    @After
    fun stop() = server.close()

    /**
     * The plain native callbacks forward to the hybrid ones, so one set of fields records the
     * outcome of either loader, and the first callback to arrive releases the latch.
     */
    private class Result : RTBNativeAdLoadDelegate, RTBHybridNativeAdLoadDelegate {
        val done = CountDownLatch(1)
        var ad: RTBNativeAd? = null
        var bid: RTBBidInfo? = null
        var bannerBid: RTBBannerBid? = null
        var error: String? = null
        override fun nativeAdDidReceiveAd(nativeAd: RTBNativeAd, bidInfo: RTBBidInfo, networkName: String) = hybridNativeAdDidReceiveNativeAd(nativeAd, bidInfo, networkName)
        override fun nativeAdDidFailToReceiveAd(errorMessage: String, networkName: String) = hybridNativeAdDidFailToReceiveAd(errorMessage, networkName)
        override fun hybridNativeAdDidReceiveNativeAd(nativeAd: RTBNativeAd, bidInfo: RTBBidInfo, networkName: String) {
            ad = nativeAd; bid = bidInfo; done.countDown()
        }
        override fun hybridNativeAdDidReceiveBannerAd(bannerBid: RTBBannerBid, networkName: String) {
            this.bannerBid = bannerBid; done.countDown()
        }
        override fun hybridNativeAdDidFailToReceiveAd(errorMessage: String, networkName: String) {
            error = errorMessage; done.countDown()
        }
    }

    private fun loadNative(placement: Int) = Result().also {
        RTBNativeAdLoader(app, it).load(RTBNativeAdRequestConfiguration(placement, "com.example.app"))
        it.done.awaitOnMain()
    }

    @Test
    fun nativeAdArrivesWithTheAssetsTheServerSent() {
        val result = loadNative(7)
        val ad = result.ad!!
        // These match the assets AdServer builds for placement 7: title asset 1, icon image asset
        // 2, and data assets 4, 5, 7 and 8 for body, rating, sponsor and call to action. The
        // rating is read from the string "4" as a number.
        assertEquals("Headline 7", ad.headline)
        assertEquals("Body of ad 7", ad.body)
        assertEquals("Sponsor", ad.sponsoredBy)
        assertEquals("Install", ad.ctaText)
        assertEquals(4, ad.rating)
        assertEquals("${server.url}/icon.png", ad.iconImage)
        assertEquals("${server.url}/landing?placement=7", ad.clickURL)
        assertEquals(2.0f, result.bid!!.priceCPM)
        assertEquals("standin", result.bid!!.bidder)
        assertEquals("n", server.bidRequests.single()["c"])
    }

    @Test
    fun unknownPlacementFails() {
        // Placement 3 is not in the inventory, so the server answers with an error object, and its
        // text is expected unchanged in the failure callback.
        val result = loadNative(3)
        assertNull(result.ad)
        assertEquals("No ad for placement 3", result.error)
    }

    @Test
    fun impressionAndClickFireTrackersOpenTheUrlAndReachTheDelegate() {
        val ad = loadNative(7).ad!!
        val heard = mutableListOf<String>()
        ad.interactionDelegate = object : RTBNativeAdInteractionDelegate {
            override fun nativeAdDidRecordClick(nativeAd: RTBNativeAd, networkName: String) { heard += "click" }
            override fun nativeAdDidPauseForAd(nativeAd: RTBNativeAd, networkName: String) { heard += "pause" }
            override fun nativeAdDidResumeAfterAd(nativeAd: RTBNativeAd, networkName: String) { heard += "resume" }
        }
        // The impression is recorded twice, yet only one impression pair is expected below, so a
        // repeated call must not fire the trackers again.
        ad.recordImpression(app)
        ad.recordImpression(app)
        ad.performClick(app)
        // The test assumes neither that tracker requests are synchronous nor that they are
        // ordered: it waits for four hits and compares them sorted.
        waitFor { server.hits.size >= 4 }
        // The hit carries price=2.0 where the server's impression URL had the AUCTION_PRICE macro,
        // so the bid price is expected to be filled in. The two native hits come from the native
        // JSON's click and impression trackers.
        assertEquals(
            listOf("/click?placement=7", "/impression?placement=7&price=2.0", "/native-click?placement=7", "/native-impression?placement=7"),
            server.hits.sorted()
        )
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(ad.clickURL, opened.dataString)
        // A click reports click and then pause. Resume is expected only after another activity is
        // created and resumed, which the next line does.
        assertEquals(listOf("click", "pause"), heard)
        Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(listOf("click", "pause", "resume"), heard)
    }

    @Test
    fun hybridLoaderGivesANativeAdOrABannerBid() {
        val native = Result().also {
            RTBHybridNativeAdLoader(app, it).load(RTBHybridNativeAdRequestConfiguration(7, "com.example.app"))
            it.done.awaitOnMain()
        }
        assertEquals("Headline 7", native.ad!!.headline)
        // Placement 8 with hybrid=1 gets a banner answer, so only bannerBid is filled and ad stays
        // null. The width 320 is what the server takes from the request's w, or its default when w
        // is absent.
        val banner = Result().also {
            RTBHybridNativeAdLoader(app, it).load(RTBHybridNativeAdRequestConfiguration(8, "com.example.app"))
            it.done.awaitOnMain()
        }
        assertNull(banner.ad)
        assertEquals(320, banner.bannerBid!!.bannerSize.width)
        assertEquals("1", server.bidRequests.last()["hybrid"])
    }
}
