/*
 * Loads native ads and reports the outcome to an RTBNativeAdLoadDelegate. Constructing the loader
 * initializes the SDK with the application context and attaches an internal RequestCallback to a
 * NativeAdRequest. Calling load passes the configuration to that request. On success, the bid info
 * is taken from the response and its creative is parsed into an ad. A parse that returns null and
 * a failed request both reach nativeAdDidFailToReceiveAd with the network name.
 */
package com.melnoto.sdk

import android.util.Log
import android.content.Context
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.logging.SdkInitializer
import com.melnoto.sdk.request.NativeAdRequest
import com.melnoto.sdk.request.RequestCallback
import com.melnoto.sdk.response.RTBResponse

public class RTBNativeAdLoader(context: Context, public val loadListener: RTBNativeAdLoadDelegate) : RTBBaseNativeAdLoader() {

    override fun getLogTag(): LogTag = logTag
    private val logTag = LogTag { "RTBNativeAdLoader" }
    private val requestManager = NativeAdRequest()

    override fun getRequestManager(): NativeAdRequest = requestManager
    private val requestManagerDelegate = object : RequestCallback {
        override fun requestDidSuccess(response: RTBResponse) {
            // This runs before parsing, so the bid info is taken from the response even when the
            // creative then fails to parse.
            val bidInfo = populateAdResponseAndReturnBidInfo(response)
            val ad = parseNativeAdAssets(response.adCreative, response.clickUrl, response.impressionUrl)
            if (ad != null) {
                loadListener.nativeAdDidReceiveAd(ad, bidInfo, networkName)
            }
            else {
                // A response whose creative cannot be parsed is reported to the delegate as a
                // failure with this fixed message, not as an ad.
                loadListener.nativeAdDidFailToReceiveAd("Failed to parse native ad response", networkName)
            }
        }

        override fun requestDidFail(errorMessage: String) {
            val tag = getLogTag()
            // The message is formatted only when DEBUG is loggable, so no string is built
            // otherwise.
            if (RtbLog.isLoggable(Log.DEBUG)) {
                RtbLog.log(Log.DEBUG, RtbLog.formatMessage(tag, "Native ad failed to load with error: $errorMessage"))
            }
            loadListener.nativeAdDidFailToReceiveAd(errorMessage, networkName)
        }
    }

    override fun getRequestManagerDelegate(): RequestCallback = requestManagerDelegate

    /**
     * Kotlin runs property initializers and init blocks in textual order, so this block sees
     * requestManager and requestManagerDelegate already set. Placed above them, it would find them
     * unset.
     */
    init {
        SdkInitializer.initialize(context.applicationContext)
        getRequestManager().listener = getRequestManagerDelegate()
    }

    /**
     * Nothing is returned here; the result reaches loadListener later through
     * requestManagerDelegate.
     */
    public fun load(configuration: RTBNativeAdRequestConfiguration) {
        getRequestManager().requestNativeAd(configuration)
    }
}
