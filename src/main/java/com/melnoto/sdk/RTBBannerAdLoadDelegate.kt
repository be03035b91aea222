/*
 * Callbacks that receive either a loaded banner bid or the error message from a failed load.
 */
package com.melnoto.sdk

public interface RTBBannerAdLoadDelegate {
    public fun bannerAdDidReceiveAd(bannerBid: RTBBannerBid)
    public fun bannerAdDidFailToReceiveAd(errorMessage: String)
}
