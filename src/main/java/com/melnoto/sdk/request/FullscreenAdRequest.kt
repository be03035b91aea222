/*
 * Sends a fullscreen bid request after the consent fetch has finished, running the send at once or
 * queuing it in RTBConsentHelper.pendingCallbacks; the send path builds the common bid fields with
 * no size, merges the signals and calls sendRequest.
 */
package com.melnoto.sdk.request

import com.melnoto.sdk.RTBFullscreenRequestConfiguration
import com.melnoto.sdk.consent.RTBConsentHelper
import com.melnoto.sdk.request2.AdFormat

/** Request class intended for fullscreen ad types */
internal class FullscreenAdRequest : BaseAdRequest() {

    fun requestFullscreenAd(
        configuration: RTBFullscreenRequestConfiguration,
        signals: Map<String, String>) {
        val callback: () -> Unit = {
            sendFullscreenRequest(this, configuration, signals)
        }

        // run the callback now if fetching has completed, otherwise queue it
        synchronized(RTBConsentHelper) {
            // Checking the flag and queuing happen under one lock on RTBConsentHelper, so code
            // holding that lock cannot flip the flag between the two steps.
            if (RTBConsentHelper.fetchCompleted) {
                callback()
            } else {
                RTBConsentHelper.pendingCallbacks.add(callback)
            }
        }
    }

    companion object {

        fun sendFullscreenRequest(
            adRequest: FullscreenAdRequest,
            cfg: RTBFullscreenRequestConfiguration,
            rtbSignals: Map<String, String>) {
            val rtbRequestParams = BaseAdRequest.createBidRequest(cfg, AdFormat.BANNER)
            val requestParams = RequestParams().apply {
                params = rtbRequestParams.toParamMap()
                if (rtbSignals.isNotEmpty()) {
                    params.putAll(rtbSignals)
                }
            }
            adRequest.sendRequest(requestParams)
        }
    }
}
