package com.melnoto.sdk.banner

import com.melnoto.sdk.RTBBannerRequestConfiguration
import com.melnoto.sdk.RTBBannerSize

/**
 * Runs when the DSP signals for a banner load are collected: sends the banner request with them
 * through the view's loader.
 */
internal class SignalCollectTask(
    private val view: BannerAdView,
    private val configuration: RTBBannerRequestConfiguration,
    private val size: RTBBannerSize
) : (Map<String, String>, List<String>) -> Unit {

    /**
     * The request is sent on the thread that invokes this task, with the signals as they were
     * collected.
     */
    override fun invoke(signals: Map<String, String>, errors: List<String>) {
        view.loader.requestManager.requestBannerAd(configuration, size, signals)
    }
}
