/*
 * Builds a fullscreen ad request after the advertising ID read has finished and sends it through
 * the inherited request path. It sets no placement size.
 */
package com.melnoto.sdk.internal.adrequests

import com.melnoto.sdk.RTBFullscreenRequestConfiguration
import com.melnoto.sdk.internal.consent.RTBConsentHelper
import com.melnoto.sdk.internal.datamodel.requestmodels.RTBAdFormat
import com.melnoto.sdk.internal.datamodel.requestmodels.RTBRequest

class RTBFullscreenAdRequestManager : RTBAdRequestManager() {

    fun requestFullscreen(configuration: RTBFullscreenRequestConfiguration) {
        RTBConsentHelper.doWhenAdvertisingIdReady {
            val rtbRequest: RTBRequest = RTBRequest(RTBAdFormat.BANNER, configuration.placementId, configuration.bundleId)

            rtbRequest.bidfloor = configuration.bidFloor
            rtbRequest.sellerId = configuration.sellerId

            // Only the placement and bundle IDs, bid floor and seller ID reach the query items
            // here.
            val apiRequest = RTBAPIRequest()
            apiRequest.queryItems = rtbRequest.toHashMap()

            request(apiRequest)
        }
    }
}
