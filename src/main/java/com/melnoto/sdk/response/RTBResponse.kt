/*
 * Holds one bid result for a placement: creative markup, optional size, CPM price, tracking URLs
 * and campaign identifiers.
 */
package com.melnoto.sdk.response

import java.io.Serializable

/**
 * adCreative, impressionUrl and clickUrl are var, so they can be replaced after parsing, and since
 * the generated equals and hashCode include them, such changes alter equality.
 */
data class RTBResponse(
  val placementId: Int,
  var adCreative: String,
  val width: Int?,
  val height: Int?,
  val deal: String?,
  val pricingCPM: Float,
  val bidder: String?,
  val closeButtonDelay: Int,
  var impressionUrl: String?,
  var clickUrl: String?,
  val creativeId: String?,
  val campaignId: String?,
  val exthybridType: Int?
): Serializable {
    /**
     * Prints every constructor field in declaration order, including the full creative markup, so
     * log output can be long.
     */
    override fun toString(): String {
        return "RTBResponse(placementId=" +
                "$placementId, " +
                "adCreative=$adCreative, " +
                "width=$width, " +
                "height=$height, " +
                "deal=$deal, " +
                "pricingCPM=$pricingCPM, " +
                "bidder=$bidder, " +
                "closeButtonDelay=$closeButtonDelay, " +
                "impressionUrl=$impressionUrl, " +
                "clickUrl=$clickUrl, " +
                "creativeId=$creativeId, " +
                "campaignId=$campaignId, " +
                "exthybridtype=$exthybridType)"
    }
}
