package com.melnoto.sdk.request

import com.melnoto.sdk.RTBRewardedVideoRequestConfiguration
import com.melnoto.sdk.consent.RTBConsentHelper
import com.melnoto.sdk.request2.AdFormat

/**
 * Constitutes a rtb request for a rewarded video ad.
 */
internal class RewardedVideoAdRequest : BaseAdRequest() {

    fun requestRewardedVideoAd(
        configuration: RTBRewardedVideoRequestConfiguration,
        signals: Map<String, String>) {
        // Signals are captured now and sent unchanged, even if the request is deferred until
        // consent fetching completes.
        val callback: () -> Unit = {
            sendRewardedVideoRequest(this, configuration, signals)
        }

        // run the callback now if fetching has completed, otherwise queue it
        synchronized(RTBConsentHelper) {
            // The flag is read under the helper's lock so the callback cannot miss the drain of
            // pendingCallbacks.
            if (RTBConsentHelper.fetchCompleted) {
                callback()
            } else {
                RTBConsentHelper.pendingCallbacks.add(callback)
            }
        }
    }

    companion object {

        fun sendRewardedVideoRequest(
            adRequest: RewardedVideoAdRequest,
            cfg: RTBRewardedVideoRequestConfiguration,
            rtbSignals: Map<String, String>) {
            val rtbRequestParams = BaseAdRequest.createBidRequest(cfg, AdFormat.VIDEO).apply {
                // The rewarded flag is set in addition to the VIDEO format.
                rewardedFlag = 1
            }
            val requestParams = RequestParams().apply {
                params = rtbRequestParams.toParamMap()
                // Signals are applied last, so they replace bid parameters that have the same
                // keys.
                if (rtbSignals.isNotEmpty()) {
                    params.putAll(rtbSignals)
                }
            }
            adRequest.sendRequest(requestParams)
        }
    }
}
