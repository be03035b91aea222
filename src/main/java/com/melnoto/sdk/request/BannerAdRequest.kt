/*
 * Sends a banner bid request once the consent fetch has finished: requestBannerAd runs the send at
 * once or queues it in RTBConsentHelper.pendingCallbacks, and sendBannerRequest adds width and
 * height to the common bid fields, merges the signals and calls sendRequest, which reports to this
 * object's listener.
 */
package com.melnoto.sdk.request

import com.melnoto.sdk.RTBBannerRequestConfiguration
import com.melnoto.sdk.RTBBannerSize
import com.melnoto.sdk.consent.RTBConsentHelper
import com.melnoto.sdk.request2.AdFormat

/** Request class intended for banner ad types */
internal class BannerAdRequest : BaseAdRequest() {

    fun requestBannerAd(
        configuration: RTBBannerRequestConfiguration,
        bannerSize: RTBBannerSize, rtbSignals: Map<String, String>?
    ) {
        // Captures this instance and the arguments, so a queued send later uses these same values.
        val callback: () -> Unit = {
            sendBannerRequest(this, configuration, bannerSize, rtbSignals)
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

        fun sendBannerRequest(
            adRequest: BannerAdRequest,
            cfg: RTBBannerRequestConfiguration,
            bannerSize: RTBBannerSize,
            rtbSignals: Map<String, String>?
        ) {
            val request = BaseAdRequest.createBidRequest(cfg, AdFormat.BANNER).apply {
                width = bannerSize.width
                height = bannerSize.height
            }
            val requestParams = RequestParams().apply {
                    params = request.toParamMap()
                    if (rtbSignals != null && !rtbSignals.isEmpty()) {
                        // Added after toParamMap, so a signal with the same key as a bid field
                        // replaces that field's value.
                        params.putAll(rtbSignals)
                    }
                }
            adRequest.sendRequest(requestParams)
        }
    }
}
