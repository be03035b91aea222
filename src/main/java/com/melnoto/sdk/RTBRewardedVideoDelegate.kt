/*
 * Callbacks for a rewarded video ad: load success with bid info, or failure with an error string.
 * Also click, pause and resume around the ad, and reward received, each naming the ad network.
 */
package com.melnoto.sdk

public interface RTBRewardedVideoDelegate {
    public fun rewardedVideoAdDidReceiveAd(ad: RTBRewardedVideoAd, bidInfo: RTBBidInfo, adNetworkName: String)
    public fun rewardedVideoAdDidFailToReceiveAd(ad: RTBRewardedVideoAd, error: String, adNetworkName: String)
    public fun rewardedVideoAdDidRecordClick(ad: RTBRewardedVideoAd, adNetworkName: String)
    public fun rewardedVideoAdDidPauseForAd(ad: RTBRewardedVideoAd, adNetworkName: String)
    public fun rewardedVideoAdDidResumeAfterAd(ad: RTBRewardedVideoAd, adNetworkName: String)
    public fun rewardedVideoAdDidReceiveReward(ad: RTBRewardedVideoAd, adNetworkName: String)
}
