/*
 * Callbacks a banner view sends to its host: an ad received with its bid details, a load failure,
 * a click, pause and resume around the ad, and a render failure, each tagged with a network name.
 */
package com.melnoto.sdk

interface RTBBannerViewDelegate {
    fun bannerViewDidReceiveAd(bannerView: RTBBannerView, bidInfo: RTBBidInfo, networkName: String)
    fun bannerViewDidFailToReceiveAd(bannerView: RTBBannerView, error: String, networkName: String)
    fun bannerViewDidRecordClick(bannerView: RTBBannerView, networkName: String)
    fun bannerViewDidPauseForAd(bannerView: RTBBannerView, networkName: String)
    fun bannerViewDidResumeAfterAd(bannerView: RTBBannerView, networkName: String)
    fun bannerViewDidFailToRender(error: String, networkName: String)
}
