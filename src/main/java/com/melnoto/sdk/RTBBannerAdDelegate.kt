/*
 * Callback contract for RTBBannerAd events; each method gets the network name, and failures also
 * carry a message.
 */
package com.melnoto.sdk

interface RTBBannerAdDelegate {
    fun bannerAdDidReceiveAd(bidInfo: RTBBidInfo, networkName: String)

    fun bannerAdDidFailToReceiveAd(errorMessage: String, networkName: String)

    fun bannerAdDidRecordClick(networkName: String)

    fun bannerAdDidPauseForAd(networkName: String)

    fun bannerAdDidResumeAfterAd(networkName: String)

    fun bannerAdDidFailToRender(error: String, networkName: String)
}
