/*
 * Requests a hybrid ad that may come back as either a banner or a native ad, and routes the result
 * to the given load delegate. load forwards the configuration to HybridNativeAdRequest, whose
 * listener is set to requestManagerDelegate in init. That callback uses helpers inherited from
 * RTBBaseNativeAdLoader to record the response and parse the native assets. The getter overrides
 * expose the log tag, request manager and callback to that base class. Listener calls are made
 * directly, with no handler post, on whatever thread the request manager calls back from.
 */
package com.melnoto.sdk

import android.content.Context
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.logging.SdkInitializer
import com.melnoto.sdk.request.HybridNativeAdRequest
import com.melnoto.sdk.request.RequestCallback
import com.melnoto.sdk.response.RTBResponse

class RTBHybridNativeAdLoader(context: Context, private val loadListener: RTBHybridNativeAdLoadDelegate) : RTBBaseNativeAdLoader() {

    private val logTag: LogTag = LogTag { "RTBHybridNativeAdLoader" }
    private val requestManager = HybridNativeAdRequest()

    private val requestManagerDelegate =
        object : RequestCallback {
            override fun requestDidSuccess(response: RTBResponse) {
                // Called in both branches, although bidInfo is used only for native ads.
                val bidInfo = populateAdResponseAndReturnBidInfo(response)
                // Hybrid type 1 marks a banner response, anything else is parsed as native
                if (response.exthybridType == 1) {
                    // A missing width or height becomes 0; for example, a response with width 320
                    // and no height gives RTBBannerSize(320, 0).
                    val bannerBid = RTBBannerBid(
                        response,
                        RTBBannerSize(response.width ?: 0, response.height ?: 0)
                    )
                    loadListener.hybridNativeAdDidReceiveBannerAd(bannerBid, networkName)
                } else {
                    val nativeAd = parseNativeAdAssets(
                        response.adCreative,
                        response.clickUrl,
                        response.impressionUrl
                    )
                    // A null parse result is reported as a failure, so every success callback ends
                    // in exactly one listener call.
                    if (nativeAd != null) {
                        loadListener.hybridNativeAdDidReceiveNativeAd(
                            nativeAd,
                            bidInfo,
                            networkName
                        )
                    } else {
                        loadListener.hybridNativeAdDidFailToReceiveAd(
                            "Failed to parse native ad response",
                            networkName
                        )
                    }
                }
            }

            override fun requestDidFail(errorMessage: String) {
                RtbLog.d(logTag, "Native ad failed to load with error: $errorMessage")
                loadListener.hybridNativeAdDidFailToReceiveAd(errorMessage, networkName)
            }
        }

    init {
        SdkInitializer.initialize(context.applicationContext)
        requestManager.listener = requestManagerDelegate
    }

    override fun getLogTag(): LogTag {
        return logTag
    }

    override fun getRequestManager(): HybridNativeAdRequest {
        return requestManager
    }

    override fun getRequestManagerDelegate(): RequestCallback {
        return requestManagerDelegate
    }

    /**
     * There is no return value; results arrive only through loadListener.
     */
    fun load(configuration: RTBHybridNativeAdRequestConfiguration) {
        requestManager.requestHybridNativeAd(configuration)
    }
}
