package com.melnoto.sdk.loader

import android.util.Log
import android.os.Handler
import android.os.Looper
import com.melnoto.sdk.RTBBannerRequestConfiguration
import com.melnoto.sdk.RTBBannerSize
import com.melnoto.sdk.RTBDSPSignalCollector
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.protocols.RTBDSPBannerProtocol
import com.melnoto.sdk.request.BannerAdRequest
import com.melnoto.sdk.response.RTBResponse

/**
 * An ad loader is responsible for making ad requests using the RTB server. It
 * uses a number of modules to accomplish this, including data collection
 * (signals), ad request management, and reporting the results and status back
 * to the host application.
 *
 *
 * The ad loader delegate can be used to receive the result or the error
 * encountered during loading of an ad.
 *
 *
 * If a DSP adapter matches the bidder, the [AdLoader] will assist in
 * giving the bid response to the relevant DSP adapter.
 *
 *
 * @constructor Create a new ad loader instance.
 */
internal class AdLoader(val delegate: AdLoaderListener) {

    /**
     * The tag is supplied lazily through the lambda and reads the companion constant.
     */
    val logTag = LogTag { TAG }
    val sourceName = "Bidvale"
    val requestManager = BannerAdRequest()
    var response: RTBResponse? = null
    val signalCollector = RTBDSPSignalCollector()
    /**
     * Bound to the main looper, so every delegate notification posted through it runs on the UI
     * thread.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * The registered DSP adapters. They are used both for signal collection and for matching the
     * winning bidder. Null means none are registered.
     */
    var dspAdapters: List<RTBDSPBannerProtocol>? = null
    val dspListener = DspBannerListener(this)

    init {

        // Wires request results back into this loader. The listener holds this instance, so the
        // two share a lifetime.
        requestManager.listener = BidResponseListener(this)
    }

    /**
     * Perform a banner ad request using the given parameters. This will use the
     * [RTBDSPSignalCollector] to first collect any
     * available ad data from the DSP adapters, and provide it to the
     * [BannerAdRequest] to retrieve the ad system bid response.
     *
     * @param configuration The configuration for this ad load. Must be
     * valid. Contains all the parameters required for a
     * successful ad request, such as the placement ID.
     * @param size          The desired banner size to load.
     */
    fun load(configuration: RTBBannerRequestConfiguration, size: RTBBannerSize) {
        // Clears any previous result so a failed or pending load never exposes the last response.
        response = null
        // The request is only sent from the collector's callback, after the DSP signals are
        // available. Its second callback argument is ignored.
        signalCollector.collectSignal(dspAdapters) { dspSignals, _ ->
            if (RtbLog.isLoggable(Log.DEBUG)) {
                RtbLog.log(
                    Log.DEBUG,
                    RtbLog.format(
                        logTag,
                        "will load with placementId: ${configuration.placementId}, for appId: ${configuration.bundleId}"
                    )
                )
            }
            requestManager.requestBannerAd(configuration, size, dspSignals)
        }
    }

    companion object {
        private const val TAG = "RTBAdLoader"
    }
}
