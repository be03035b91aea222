package com.melnoto.sdk.protocols

import android.app.Activity

/**
 * A DSP adapter for fullscreen ads: renders the creative and shows it itself.
 */
public interface RTBDSPInterstitialProtocol : RTBDSP {
    public fun setAdDelegate(delegate: RTBDSPInterstitialDelegate?)

    /**
     * creative is the winning bid's markup. extraInfo holds the click and impression URLs.
     */
    public fun renderCreative(creative: String, extraInfo: RTBBidderExtraInfo)

    /** Shows the rendered ad; false when it cannot. */
    public fun show(activity: Activity): Boolean
}

/**
 * How a fullscreen DSP adapter reports its ad.
 */
public interface RTBDSPInterstitialDelegate {
    /**
     * Each callback passes the adapter and its network name, so one delegate can serve several
     * adapters.
     */
    public fun dspAdViewDidReceiveAd(ad: RTBDSPInterstitialProtocol, networkName: String)
    public fun dspAdViewDidFailToReceiveAd(ad: RTBDSPInterstitialProtocol, errorMessage: String, networkName: String)
    public fun dspAdViewDidRecordClick(ad: RTBDSPInterstitialProtocol, networkName: String)
    public fun dspAdViewDidPauseForAd(ad: RTBDSPInterstitialProtocol, networkName: String)
    public fun dspAdViewDidResumeAfterAd(ad: RTBDSPInterstitialProtocol, networkName: String)
}
