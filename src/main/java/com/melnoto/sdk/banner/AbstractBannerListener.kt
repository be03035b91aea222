package com.melnoto.sdk.banner

/**
 * What a shown banner reports: each event names the network whose ad it is.
 */
interface AbstractBannerListener {
    fun abstractBannerDidClick(networkName: String)
    fun abstractBannerDidPauseForAd(networkName: String)
    fun abstractBannerDidResumeAfterAd(networkName: String)
    /**
     * A render failure carries a message string along with the network name.
     */
    fun abstractBannerDidFailToRender(error: String, networkName: String)
}
