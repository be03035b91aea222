/*
 * Callbacks that RTBFullscreenAd sends about an ad: load success with bid info, load failure with
 * a message, a click, a pause when the ad is shown and a resume when it finishes, each with a
 * network name.
 */
package com.melnoto.sdk

interface RTBFullscreenDelegate {
    
    fun fullscreenAdDidReceiveAd(
        fullscreenAd: RTBFullscreenAd,
        bidInfo: RTBBidInfo,
        networkName: String
    )
    
    fun fullscreenAdDidFailToReceiveAd(
        fullscreenAd: RTBFullscreenAd,
        error: String,
        networkName: String
    )
    
    fun fullscreenAdDidRecordClick(
        fullscreenAd: RTBFullscreenAd,
        networkName: String
    )
    
    fun fullscreenAdDidPauseForAd(
        fullscreenAd: RTBFullscreenAd,
        networkName: String
    )
    
    fun fullscreenAdDidResumeAfterAd(
        fullscreenAd: RTBFullscreenAd,
        networkName: String
    )
}
