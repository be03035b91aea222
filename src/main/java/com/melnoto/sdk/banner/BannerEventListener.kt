package com.melnoto.sdk.banner

import com.melnoto.sdk.response.RTBResponse

/**
 * A banner that loads its own ads also reports the outcome of each load.
 */
interface BannerEventListener : AbstractBannerListener {
    /**
     * Called for each load, whether or not the view has been prepared yet.
     */
    fun abstractBannerDidLoad(bidResponse: RTBResponse, networkName: String)
    fun abstractBannerDidFailToLoad(error: String, networkName: String)
}
