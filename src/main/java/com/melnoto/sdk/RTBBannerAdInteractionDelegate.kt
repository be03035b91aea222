/*
 * Callbacks for clicks, pauses, resumes and render failures of a banner that is already shown.
 */
package com.melnoto.sdk

public interface RTBBannerAdInteractionDelegate {
    public fun bannerAdDidRecordClick()
    public fun bannerAdDidPauseForAd()
    public fun bannerAdDidResumeAfterAd()
    public fun bannerAdDidFailToRender(error: String)
}
