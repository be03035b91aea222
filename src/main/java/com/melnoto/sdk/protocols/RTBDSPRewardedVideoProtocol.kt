package com.melnoto.sdk.protocols

import android.app.Activity

/**
 * A DSP adapter for rewarded video: renders the creative and shows it itself.
 */
public interface RTBDSPRewardedVideoProtocol : RTBDSP {
    public fun setAdDelegate(delegate: RTBDSPRewardedVideoDelegate?)

    /**
     * creative is the winning bid's markup. extraInfo holds the click and impression URLs.
     */
    public fun renderCreative(creative: String, extraInfo: RTBBidderExtraInfo)

    /** Shows the rendered ad; false when it cannot. */
    public fun show(activity: Activity): Boolean
}

/**
 * How a rewarded-video DSP adapter reports its ad and the reward.
 */
public interface RTBDSPRewardedVideoDelegate {
    /**
     * Each callback passes the adapter and its network name, so one delegate can serve several
     * adapters.
     */
    public fun dspAdViewDidReceiveAd(ad: RTBDSPRewardedVideoProtocol, networkName: String)
    public fun dspAdViewDidFailToReceiveAd(ad: RTBDSPRewardedVideoProtocol, errorMessage: String, networkName: String)
    public fun dspAdViewDidRecordClick(ad: RTBDSPRewardedVideoProtocol, networkName: String)
    public fun dspAdViewDidPauseForAd(ad: RTBDSPRewardedVideoProtocol, networkName: String)
    public fun dspAdViewDidResumeAfterAd(ad: RTBDSPRewardedVideoProtocol, networkName: String)
    /**
     * Rewarded video adds only this callback to the fullscreen set.
     */
    public fun dspAdViewDidReceiveReward(ad: RTBDSPRewardedVideoProtocol, networkName: String)
}
