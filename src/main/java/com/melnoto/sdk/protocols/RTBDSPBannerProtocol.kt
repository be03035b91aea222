package com.melnoto.sdk.protocols

import android.view.View

/**
 * A DSP adapter for banners: renders the creative into a view of its own.
 */
public interface RTBDSPBannerProtocol : RTBDSP {
    public fun setAdDelegate(delegate: RTBDSPBannerDelegate?)

    /**
     * creative is the winning bid's markup. extraInfo holds the click and impression URLs.
     */
    public fun renderCreative(creative: String, extraInfo: RTBBidderExtraInfo)

    /** The view with the rendered ad, or null when there is none. */
    public fun getBannerView(): View?
}

/**
 * How a banner DSP adapter reports its ad.
 */
public interface RTBDSPBannerDelegate {
    /**
     * Each callback passes the adapter and its network name, so one delegate can serve several
     * adapters.
     */
    public fun dspAdViewDidReceiveAd(ad: RTBDSPBannerProtocol, networkName: String)
    public fun dspAdViewDidFailToReceiveAd(ad: RTBDSPBannerProtocol, errorMessage: String, networkName: String)
    public fun dspAdViewDidRecordClick(ad: RTBDSPBannerProtocol, networkName: String)
    public fun dspAdViewDidPauseForAd(ad: RTBDSPBannerProtocol, networkName: String)
    public fun dspAdViewDidResumeAfterAd(ad: RTBDSPBannerProtocol, networkName: String)
}
