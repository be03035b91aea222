/*
 * Outcomes of a hybrid load: a native ad with bid info, a banner bid, or a failure message, each
 * with a network name.
 */
package com.melnoto.sdk

interface RTBHybridNativeAdLoadDelegate {
    
    fun hybridNativeAdDidReceiveNativeAd(
        nativeAd: RTBNativeAd,
        bidInfo: RTBBidInfo,
        networkName: String
    )
    
    fun hybridNativeAdDidReceiveBannerAd(
        bannerBid: RTBBannerBid,
        networkName: String
    )
    
    fun hybridNativeAdDidFailToReceiveAd(
        errorMessage: String,
        networkName: String
    )
}
