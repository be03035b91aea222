/*
 * Serializable bid result for one placement, holding the creative, optional size, deal and bidder,
 * CPM price, close-button delay and tracking URLs. Only adCreative is mutable.
 */
package com.melnoto.sdk.response

import java.io.Serializable

data class RTBResponse(val placementId: Int,
                       var adCreative: String,
                       val width: Int?,
                       val height: Int?,
                       val deal: String?,
                       val pricingCPM: Float,
                       val bidder: String?,
                       val closeButtonDelay: Int,
                       val impressionUrl: String?,
                       val clickUrl: String?) : Serializable
