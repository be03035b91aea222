/*
 * Builds a banner ad request once the advertising ID read has finished. It copies the placement,
 * bundle, bid floor, seller and size values into an RTBRequest, flattens that into query items and
 * sends it through the inherited request method.
 */
package com.melnoto.sdk.internal.adrequests

import androidx.annotation.RestrictTo

import com.melnoto.sdk.RTBBannerRequestConfiguration
import com.melnoto.sdk.RTBBannerSize
import com.melnoto.sdk.internal.consent.RTBConsentHelper
import com.melnoto.sdk.internal.datamodel.requestmodels.RTBAdFormat
import com.melnoto.sdk.internal.datamodel.requestmodels.RTBRequest

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class RTBBannerAdRequestManager : RTBAdRequestManager() {

    fun requestBanner(configuration: RTBBannerRequestConfiguration, bannerSize: RTBBannerSize) {
        // The block runs at once if the advertising ID read is done. Otherwise it is queued and
        // later runs on the background thread that read the ID, so the network call may start off
        // the caller's thread.
        RTBConsentHelper.doWhenAdvertisingIdReady {
            val rtbRequest: RTBRequest = RTBRequest(RTBAdFormat.BANNER, configuration.placementId, configuration.bundleId)
            rtbRequest.bidfloor = configuration.bidFloor
            rtbRequest.sellerId = configuration.sellerId
            rtbRequest.placementWidth = bannerSize.width
            rtbRequest.placementHeight = bannerSize.height

            val apiRequest = RTBAPIRequest()
            apiRequest.queryItems = rtbRequest.toHashMap()

            request(apiRequest)
        }
    }
}
