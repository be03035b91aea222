/*
 * Wraps a BannerAdView so a caller can get a sized banner view and start loads, and passes the
 * view's load, failure, click, pause, resume and render-failure events to an optional delegate,
 * logging each one. Creating it initializes the SDK and attaches the event listener to the view.
 * getBannerView sets the view's pixel size from bannerSize and prepares it. load clears the view's
 * last response and hands the view's adapters, with a SignalCollectTask, to the view's signal
 * collector.
 */
package com.melnoto.sdk

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.melnoto.sdk.banner.BannerAdView
import com.melnoto.sdk.banner.BannerEventListener
import com.melnoto.sdk.banner.SignalCollectTask
import com.melnoto.sdk.response.RTBResponse
import com.melnoto.sdk.logging.DisplayUtils
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.logging.SdkInitializer
import com.melnoto.sdk.protocols.RTBDSPBannerProtocol

class RTBBannerAd(context: Context, val bannerSize: RTBBannerSize) {

    /**
     * Optional; events that arrive while it is null are still logged but go nowhere.
     */
    var delegate: RTBBannerAdDelegate? = null

    /**
     * Stored on the view, not here, so reading or setting it is the same as using
     * bannerView.dspAdapters; load passes this list on.
     */
    var dspAdapters: List<RTBDSPBannerProtocol>?
        get() = bannerView.dspAdapters
        set(value) {
            bannerView.dspAdapters = value
        }

    /**
     * Supplies the companion's fixed tag to each log call.
     */
    private val tagProvider = LogTag { tag }

    /**
     * Declared before the init block, so it already exists when the listener is attached there.
     */
    private val bannerView = BannerAdView(context)

    init {
        // Uses the application context, which lives as long as the process, rather than the
        // possibly shorter-lived context passed in.
        SdkInitializer.initialize(context.applicationContext)

        // Each callback logs the event and forwards it with the network name unchanged.
        bannerView.setDelegate(object : BannerEventListener {
            override fun abstractBannerDidLoad(bidResponse: RTBResponse, networkName: String) {
                // A missing bidder is passed on as an empty string, as in RTBBannerBid.
                val bidInfo = RTBBidInfo(bidResponse.pricingCPM, bidResponse.bidder ?: "", bidResponse.creativeId, bidResponse.campaignId)
                RtbLog.d(tagProvider) { "Banner from network: $networkName did load with bid info: $bidInfo" }
                delegate?.bannerAdDidReceiveAd(bidInfo, networkName)
            }

            override fun abstractBannerDidFailToLoad(error: String, networkName: String) {
                RtbLog.d(tagProvider) { "Banner from network: $networkName failed to load with error: $error" }
                delegate?.bannerAdDidFailToReceiveAd(error, networkName)
            }

            override fun abstractBannerDidClick(networkName: String) {
                RtbLog.d(tagProvider) { "Banner from network: $networkName recorded click" }
                delegate?.bannerAdDidRecordClick(networkName)
            }

            override fun abstractBannerDidPauseForAd(networkName: String) {
                RtbLog.d(tagProvider) { "Banner from network: $networkName did pause for ad" }
                delegate?.bannerAdDidPauseForAd(networkName)
            }

            override fun abstractBannerDidResumeAfterAd(networkName: String) {
                RtbLog.d(tagProvider) { "Banner from network: $networkName did resume after ad" }
                delegate?.bannerAdDidResumeAfterAd(networkName)
            }

            override fun abstractBannerDidFailToRender(error: String, networkName: String) {
                RtbLog.d(tagProvider) { "Banner from network: $networkName did fail to render with error: $error" }
                delegate?.bannerAdDidFailToRender(error, networkName)
            }
        })
    }

    fun getBannerView(): View {
        RtbLog.d(tagProvider) { "Returning banner view" }

        // Layout params that already exist, for example from a parent the view was added to, keep
        // their type and only get a new width and height; otherwise new FrameLayout params are
        // made.
        if (null != bannerView.layoutParams) {
            bannerView.layoutParams.width = DisplayUtils.dipToPx(bannerSize.width)
            bannerView.layoutParams.height = DisplayUtils.dipToPx(bannerSize.height)
        } else {
            bannerView.layoutParams = FrameLayout.LayoutParams(
                DisplayUtils.dipToPx(bannerSize.width),
                DisplayUtils.dipToPx(bannerSize.height)
            )
        }

        // Runs on every call, not only the first.
        this.bannerView.prepare()

        return bannerView
    }

    fun load(configuration: RTBBannerRequestConfiguration) {
        RtbLog.d(tagProvider) { "Load method called with configuration $configuration" }

        // Cleared first so that a response from an earlier load is not left on the view while the
        // new request runs.
        this.bannerView.lastResponse = null
        this.bannerView
            .signalCollector
            .collectSignal(
                this.bannerView.dspAdapters,
                SignalCollectTask(this.bannerView, configuration, bannerSize)
            )
    }

    companion object {
        private val tag: String
            get() = "RTBBannerAd"
    }
}
