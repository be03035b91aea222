/*
 * Sends a native bid request once the consent fetch has finished, either at once or from
 * RTBConsentHelper.pendingCallbacks; the class is open, and HybridNativeAdRequest extends it.
 */
package com.melnoto.sdk.request

import com.melnoto.sdk.RTBNativeAdRequestConfiguration
import com.melnoto.sdk.consent.RTBConsentHelper
import com.melnoto.sdk.request2.AdFormat

/** Request class intended for native ad types */
internal open class NativeAdRequest : BaseAdRequest() {

    fun requestNativeAd(
        configuration: RTBNativeAdRequestConfiguration
    ) {
        // No signals are passed here, so only the common bid fields built by createBidRequest are
        // sent.
        val callback: () -> Unit = {
            sendNativeRequest(this, configuration, null)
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

        fun sendNativeRequest(
            adRequest: NativeAdRequest,
            cfg: RTBNativeAdRequestConfiguration,
            rtbSignals: Map<String, String>?
        ) {

            val request = BaseAdRequest.createBidRequest(cfg, AdFormat.NATIVE)
            val requestParams = RequestParams().apply {
                params = request.toParamMap()

                // Null or empty signals leave the map as toParamMap built it; otherwise a signal
                // overrides a bid field with the same key.
                if (rtbSignals != null && !rtbSignals.isEmpty()) {
                    params.putAll(rtbSignals)
                }
            }
            adRequest.sendRequest(requestParams)
        }
    }
}
