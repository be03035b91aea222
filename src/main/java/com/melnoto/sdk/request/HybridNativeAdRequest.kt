/*
 * Sends a hybrid native bid request once the consent fetch has finished; it follows the native
 * path's steps but builds its own request with hybridNativeFlag set to 1, and its result reaches
 * this object's listener through sendRequest.
 */
package com.melnoto.sdk.request

import com.melnoto.sdk.RTBHybridNativeAdRequestConfiguration
import com.melnoto.sdk.consent.RTBConsentHelper
import com.melnoto.sdk.request2.AdFormat

/** Request class intended for hybrid native ad types */
internal class HybridNativeAdRequest : NativeAdRequest() {

    fun requestHybridNativeAd(
        configuration: RTBHybridNativeAdRequestConfiguration
    ) {
        // Passes null signals, so the putAll branch in sendHybridNativeRequest never runs when
        // called from here.
        val callback: () -> Unit = {
            sendHybridNativeRequest(this, configuration, null)
        }

        // run the callback now if fetching has completed, otherwise queue it
        synchronized(RTBConsentHelper) {
            if (RTBConsentHelper.fetchCompleted) {
                callback()
            } else {
                RTBConsentHelper.pendingCallbacks.add(callback)
            }
        }
    }

    companion object {

        fun sendHybridNativeRequest(
            adRequest: HybridNativeAdRequest,
            cfg: RTBHybridNativeAdRequestConfiguration,
            rtbSignals: Map<String, String>?
        ) {
            val request = BaseAdRequest.createBidRequest(cfg, AdFormat.NATIVE).apply {
                // Only difference from the plain native request: the NATIVE format plus this flag
                // set on the bid request.
                hybridNativeFlag = 1
            }
            val requestParams = RequestParams().apply {
                params = request.toParamMap()

                if (rtbSignals != null && !rtbSignals.isEmpty()) {
                    params.putAll(rtbSignals)
                }
            }
            adRequest.sendRequest(requestParams)
        }
    }
}
