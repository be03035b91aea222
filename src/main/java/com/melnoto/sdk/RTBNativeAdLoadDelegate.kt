/*
 * Reports the result of a native ad load: the ad with its bid info, or an error message.
 */
package com.melnoto.sdk

public interface RTBNativeAdLoadDelegate {
    public fun nativeAdDidReceiveAd(nativeAd: RTBNativeAd, bidInfo: RTBBidInfo, networkName: String)
    public fun nativeAdDidFailToReceiveAd(errorMessage: String, networkName: String)
}
