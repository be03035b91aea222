/*
 * Loads one ad of each format when the activity is created (banner, native, fullscreen and
 * rewarded video), each under its own placement id and with the app's package name as the bundle
 * id, and turns every delegate callback into one text line. The banner view becomes the whole
 * content view. A received native ad gets an interaction delegate, records its impression and is
 * clicked at once. Received fullscreen and rewarded ads are shown straight away. runOnUiThread
 * puts that showing on the main thread whichever thread the callback arrives on.
 */
package com.melnoto.example

import android.app.Activity
import android.os.Bundle
import com.melnoto.sdk.RTBBannerRequestConfiguration
import com.melnoto.sdk.RTBBannerView
import com.melnoto.sdk.RTBBannerViewDelegate
import com.melnoto.sdk.RTBBidInfo
import com.melnoto.sdk.RTBFullscreenAd
import com.melnoto.sdk.RTBFullscreenDelegate
import com.melnoto.sdk.RTBFullscreenRequestConfiguration
import com.melnoto.sdk.RTBNativeAd
import com.melnoto.sdk.RTBNativeAdInteractionDelegate
import com.melnoto.sdk.RTBNativeAdLoadDelegate
import com.melnoto.sdk.RTBNativeAdLoader
import com.melnoto.sdk.RTBNativeAdRequestConfiguration
import com.melnoto.sdk.RTBRewardedVideoAd
import com.melnoto.sdk.RTBRewardedVideoDelegate
import com.melnoto.sdk.RTBRewardedVideoRequestConfiguration

/**
 * An app screen that loads ads as an app would and prints what each delegate receives.
 */
class ExampleActivity : Activity() {
    /**
     * Every delegate line in the order print received them; print holds this list's lock while
     * adding, so concurrent callbacks never interleave an append.
     */
    val heard = mutableListOf<String>()

    /**
     * This member takes precedence over kotlin.io.print inside the class, so every delegate's
     * print call lands here; the body calls println, not print, so it does not recurse.
     */
    private fun print(line: String) = synchronized(heard) {
        heard += line
        println("[example] $line")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bannerView = RTBBannerView(this)
        // The delegate is assigned before load below, so the outcome of that load has a receiver.
        bannerView.delegate = object : RTBBannerViewDelegate {
            // Only price and bidder are logged; the network name is ignored here and in every
            // other callback.
            override fun bannerViewDidReceiveAd(bannerView: RTBBannerView, bidInfo: RTBBidInfo, networkName: String) =
                print("banner: received at ${bidInfo.priceCPM} from ${bidInfo.bidder}")
            override fun bannerViewDidFailToReceiveAd(bannerView: RTBBannerView, error: String, networkName: String) = print("banner: failed: $error")
            override fun bannerViewDidRecordClick(bannerView: RTBBannerView, networkName: String) = print("banner: click")
            override fun bannerViewDidPauseForAd(bannerView: RTBBannerView, networkName: String) = print("banner: pause")
            override fun bannerViewDidResumeAfterAd(bannerView: RTBBannerView, networkName: String) = print("banner: resume")
            // Unlike the other banner callbacks, this one gets no RTBBannerView, only the error
            // and the network name.
            override fun bannerViewDidFailToRender(error: String, networkName: String) = print("banner: failed to render: $error")
        }
        setContentView(bannerView)
        bannerView.load(RTBBannerRequestConfiguration(BANNER_PLACEMENT, packageName))

        // The load delegate covers only receive and fail; clicks and returns are reported through
        // the interaction delegate set in showNative.
        RTBNativeAdLoader(this, object : RTBNativeAdLoadDelegate {
            override fun nativeAdDidReceiveAd(nativeAd: RTBNativeAd, bidInfo: RTBBidInfo, networkName: String) {
                print("native: received \"${nativeAd.headline}\" / ${nativeAd.ctaText} at ${bidInfo.priceCPM} from ${bidInfo.bidder}")
                runOnUiThread { showNative(nativeAd) }
            }

            override fun nativeAdDidFailToReceiveAd(errorMessage: String, networkName: String) =
                print("native: failed: $errorMessage")
        }).load(RTBNativeAdRequestConfiguration(NATIVE_PLACEMENT, packageName))

        // apply returns the ad itself, so load runs on the same instance whose delegate was just
        // set.
        RTBFullscreenAd(this).apply {
            delegate = object : RTBFullscreenDelegate {
                override fun fullscreenAdDidReceiveAd(fullscreenAd: RTBFullscreenAd, bidInfo: RTBBidInfo, networkName: String) {
                    print("fullscreen: received at ${bidInfo.priceCPM} from ${bidInfo.bidder}")
                    // Inside the anonymous delegate, plain this is the delegate object, so the
                    // qualified this is needed to pass the activity to show.
                    runOnUiThread { fullscreenAd.show(this@ExampleActivity) }
                }
                override fun fullscreenAdDidFailToReceiveAd(fullscreenAd: RTBFullscreenAd, error: String, networkName: String) =
                    print("fullscreen: failed: $error")
                override fun fullscreenAdDidRecordClick(fullscreenAd: RTBFullscreenAd, networkName: String) = print("fullscreen: click")
                override fun fullscreenAdDidPauseForAd(fullscreenAd: RTBFullscreenAd, networkName: String) = print("fullscreen: pause")
                override fun fullscreenAdDidResumeAfterAd(fullscreenAd: RTBFullscreenAd, networkName: String) = print("fullscreen: resume")
            }
        }.load(RTBFullscreenRequestConfiguration(FULLSCREEN_PLACEMENT, packageName))

        RTBRewardedVideoAd(this).apply {
            delegate = object : RTBRewardedVideoDelegate {
                override fun rewardedVideoAdDidReceiveAd(ad: RTBRewardedVideoAd, bidInfo: RTBBidInfo, adNetworkName: String) {
                    print("rewarded: received at ${bidInfo.priceCPM} from ${bidInfo.bidder}")
                    runOnUiThread { ad.show(this@ExampleActivity) }
                }
                override fun rewardedVideoAdDidFailToReceiveAd(ad: RTBRewardedVideoAd, error: String, adNetworkName: String) =
                    print("rewarded: failed: $error")
                override fun rewardedVideoAdDidRecordClick(ad: RTBRewardedVideoAd, adNetworkName: String) = print("rewarded: click")
                override fun rewardedVideoAdDidPauseForAd(ad: RTBRewardedVideoAd, adNetworkName: String) = print("rewarded: pause")
                override fun rewardedVideoAdDidResumeAfterAd(ad: RTBRewardedVideoAd, adNetworkName: String) = print("rewarded: resume")
                // The reward only produces a line; nothing else in the app reacts to it.
                override fun rewardedVideoAdDidReceiveReward(ad: RTBRewardedVideoAd, adNetworkName: String) = print("rewarded: reward")
            }
        }.load(RTBRewardedVideoRequestConfiguration(REWARDED_PLACEMENT, packageName))
    }

    private fun showNative(ad: RTBNativeAd) {
        ad.interactionDelegate = object : RTBNativeAdInteractionDelegate {
            override fun nativeAdDidRecordClick(nativeAd: RTBNativeAd, networkName: String) = print("native: click")
            override fun nativeAdDidPauseForAd(nativeAd: RTBNativeAd, networkName: String) = print("native: pause")
            override fun nativeAdDidResumeAfterAd(nativeAd: RTBNativeAd, networkName: String) = print("native: resume")
        }
        // Impression before click; recordImpression fires its trackers only on the first call for
        // an ad.
        ad.recordImpression(this)
        // performClick reports click and pause immediately and leaves the app through an
        // ACTION_VIEW intent; resume is reported when any activity of the app next resumes. The
        // delegate set above must therefore already be in place.
        ad.performClick(this)
    }

    /**
     * Distinct ids per format; a test can key its served inventory by these same constants.
     */
    companion object {
        const val BANNER_PLACEMENT = 3
        const val NATIVE_PLACEMENT = 1
        const val FULLSCREEN_PLACEMENT = 2
        const val REWARDED_PLACEMENT = 4
    }
}
