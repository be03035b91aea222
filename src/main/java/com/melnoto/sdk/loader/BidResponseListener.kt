package com.melnoto.sdk.loader

import android.util.Log
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.protocols.RTBBidderExtraInfo
import com.melnoto.sdk.protocols.RTBDSPBannerProtocol
import com.melnoto.sdk.request.RequestCallback
import com.melnoto.sdk.response.RTBResponse

/**
 * This class reacts to responses from the RTB server. When a bid response is
 * received and a DSP adapter matching the bidder is registered, the creative is
 * passed to that adapter for rendering. Otherwise results are delivered to the
 * containing [AdLoaderListener].
 */
internal class BidResponseListener(private val loader: AdLoader) : RequestCallback {

    /**
     * Called when a bid response is received. If a DSP adapter matches the
     * bidder, this will pass the creative to that adapter for rendering.
     *
     * @param response the bid response. Never `null`.
     */
    override fun requestDidSuccess(response: RTBResponse) {
        if (RtbLog.isLoggable(Log.DEBUG)) {
            RtbLog.log(Log.DEBUG, RtbLog.format(loader.logTag, "Ad request success!"))
        }

        // The response is stored before dispatch so DspBannerListener can read it once the adapter
        // reports its banner view.
        loader.response = response

        // A null signal list is treated like no match, so the result goes straight to the
        // delegate.
        val dsp = loader.dspAdapters?.find { it.getBidderName() == response.bidder }
        if (dsp != null) {
            if (RtbLog.isLoggable(Log.DEBUG)) {
                RtbLog.log(Log.DEBUG, RtbLog.format(loader.logTag, "Will pass the ad to ${response.bidder}"))
            }

            // The price macro is substituted before handing the URL to the adapter, e.g. a
            // pricingCPM of 1.5 replaces "${AUCTION_PRICE}" with "1.5". A null impression URL
            // stays null.
            val impressionUrl = response.impressionUrl?.replace("\${AUCTION_PRICE}", response.pricingCPM.toString())
            // Rendering and delegate calls are posted to the main-looper handler, so they run on
            // the UI thread whatever thread the request callback arrives on.
            loader.handler.post { deliverCreative(dsp, response, impressionUrl) }
        } else {
            //No matching DSP adapter. Notify result delegate.
            loader.handler.post { notifyLoaded(loader, response) }
        }
    }

    override fun requestDidFail(errorMessage: String) {
        if (RtbLog.isLoggable(Log.DEBUG)) {
            RtbLog.log(Log.DEBUG, RtbLog.format(loader.logTag, "Failure: $errorMessage"))
        }
        // Clearing the response makes a later adapter success callback fail the "response != null"
        // check instead of using stale data.
        loader.response = null
        loader.handler.post { notifyFailed(loader, errorMessage) }
    }

    companion object {

        private fun deliverCreative(dsp: RTBDSPBannerProtocol, response: RTBResponse, impressionUrl: String?) {
            dsp.renderCreative(
                response.adCreative,
                RTBBidderExtraInfo(response.clickUrl, impressionUrl)
            )
        }

        private fun notifyLoaded(loader: AdLoader, response: RTBResponse) {
            loader.delegate.loaderDidLoad(response, loader.sourceName)
        }

        private fun notifyFailed(loader: AdLoader, message: String) {
            loader.delegate.loaderDidFailToLoad(message, loader.sourceName)
        }
    }
}
