/*
 * Interface for reporting a click on a loaded native ad and pauses or resumes around it, with the
 * network name.
 */
package com.melnoto.sdk

public interface RTBNativeAdInteractionDelegate {
    public fun nativeAdDidRecordClick(nativeAd: RTBNativeAd, networkName: String)
    public fun nativeAdDidPauseForAd(nativeAd: RTBNativeAd, networkName: String)
    public fun nativeAdDidResumeAfterAd(nativeAd: RTBNativeAd, networkName: String)
}
