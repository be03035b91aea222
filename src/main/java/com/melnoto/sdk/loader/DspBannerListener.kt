/*
 * Receives callbacks from a DSP banner adapter and relays them to the AdLoader's delegate. Each
 * callback is tagged with the adapter's networkName rather than the loader's sourceName. Most
 * callbacks are logged, then posted to loader.handler, which runs on the main looper. A successful
 * load needs both the adapter's banner view and the response that BidResponseListener stored on
 * the loader.
 */
package com.melnoto.sdk.loader

import android.util.Log
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.protocols.RTBDSPBannerDelegate
import com.melnoto.sdk.protocols.RTBDSPBannerProtocol
import com.melnoto.sdk.response.RTBResponse
import com.melnoto.sdk.util.LogUtils

internal class DspBannerListener(private val loader: AdLoader) : RTBDSPBannerDelegate {

    override fun dspAdViewDidReceiveAd(ad: RTBDSPBannerProtocol, networkName: String) {
        val adView = ad.getBannerView()
        // The response is read at callback time. Both load() and requestDidFail set it to null, so
        // a callback that arrives after a new load starts or after a failure takes the failure
        // branch.
        val response = loader.response

        if (adView != null && response != null) {
            loader.handler.post { notifyLoaderDidLoad(loader, response, networkName) }
        } else {
            if (RtbLog.isLoggable(Log.DEBUG)) {
                LogUtils.logJoined(
                    "Failed to get the banner ad view from the DSP adapter with name: ",
                    networkName,
                    loader.logTag,
                    Log.DEBUG
                )
            }
            // Unlike the other delegate calls here, this one runs directly on the calling thread
            // instead of being posted to the handler.
            loader.delegate.loaderDidFailToLoad("Failed to get the ad view!", networkName)
        }
    }

    override fun dspAdViewDidFailToReceiveAd(
        ad: RTBDSPBannerProtocol,
        errorMessage: String,
        networkName: String
    ) {
        if (RtbLog.isLoggable(Log.DEBUG)) {
            RtbLog.log(
                Log.DEBUG,
                RtbLog.format(loader.logTag, "error: $errorMessage - for DSP adapter with name: $networkName")
            )
        }
        // Only the error message and the network name reach the delegate.
        loader.handler.post { notifyLoadFailed(loader, errorMessage, networkName) }
    }

    /**
     * Clicks, pauses and resumes are forwarded to the delegate with only the network name, through
     * the helpers below.
     */
    override fun dspAdViewDidRecordClick(ad: RTBDSPBannerProtocol, networkName: String) {
        if (RtbLog.isLoggable(Log.DEBUG)) {
            LogUtils.logJoined("for DSP adapter with name: ", networkName, loader.logTag, Log.DEBUG)
        }
        loader.handler.post { notifyDspClick(loader, networkName) }
    }

    override fun dspAdViewDidPauseForAd(ad: RTBDSPBannerProtocol, networkName: String) {
        if (RtbLog.isLoggable(Log.DEBUG)) {
            LogUtils.logJoined("for DSP adapter with name: ", networkName, loader.logTag, Log.DEBUG)
        }
        loader.handler.post { notifyDspPause(loader, networkName) }
    }

    override fun dspAdViewDidResumeAfterAd(ad: RTBDSPBannerProtocol, networkName: String) {
        if (RtbLog.isLoggable(Log.DEBUG)) {
            LogUtils.logJoined("for DSP adapter with name: ", networkName, loader.logTag, Log.DEBUG)
        }
        loader.handler.post { notifyDspResume(loader, networkName) }
    }

    /**
     * These helpers run on the handler's main looper and call the loader's delegate with the DSP
     * name as the source.
     */
    companion object {
        private fun notifyLoaderDidLoad(loader: AdLoader, response: RTBResponse, dspName: String) {
            loader.delegate.loaderDidLoad(response, dspName)
        }

        private fun notifyLoadFailed(loader: AdLoader, errorMessage: String, dspName: String) {
            loader.delegate.loaderDidFailToLoad(errorMessage, dspName)
        }

        private fun notifyDspClick(loader: AdLoader, dspName: String) {
            loader.delegate.dspDidRecordClick(dspName)
        }

        private fun notifyDspPause(loader: AdLoader, dspName: String) {
            loader.delegate.dspDidPauseForAd(dspName)
        }

        private fun notifyDspResume(loader: AdLoader, dspName: String) {
            loader.delegate.dspDidResumeAfterAd(dspName)
        }
    }
}
