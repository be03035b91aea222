package com.melnoto.sdk

import java.io.Serializable

/**
 * This object is returned via the SDK delegate methods.
 */
open class RTBBidInfo(
    val priceCPM: Float,
    val bidder: String,
    val creativeId: String?,
    val campaignId: String?
) : Serializable {

    /**
     * Used for debug logging of a loaded bid.
     */
    override fun toString(): String {
        return "RTBBidInfo(priceCPM=$priceCPM, bidder='$bidder', creativeId=$creativeId, campaignId=$campaignId)"
    }
}
