package com.melnoto.sdk.loader

import com.melnoto.sdk.response.RTBResponse

/**
 * Hears from an AdLoader: the load's outcome, and the events of a DSP adapter that rendered the ad.
 */
interface AdLoaderListener {
    /**
     * Every callback carries a networkName that names the network the event comes from.
     */
    fun loaderDidLoad(response: RTBResponse, networkName: String)
    fun loaderDidFailToLoad(error: String, networkName: String)
    fun dspDidRecordClick(networkName: String)
    fun dspDidPauseForAd(networkName: String)
    fun dspDidResumeAfterAd(networkName: String)
}
