package com.melnoto.sdk.banner

import com.melnoto.sdk.vast.VastAdData
import com.melnoto.sdk.vast.VastEventListener

/**
 * Forwards received ad parameters and player info messages to the [AdController].
 */
class AdParamsListener(private val controller: AdController) : VastEventListener {
    /**
     * The extra argument is dropped; only the ad parameters are forwarded.
     */
    override fun onAdParams(adParams: VastAdData, extra: String?) = controller.onAdParams(adParams)

    override fun onPlayerInfo(message: PlayerInfo) = controller.onPlayerInfo(message)

}
