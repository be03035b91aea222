/*
 * Pairs a response with its banner size and exposes the price, bidder (empty when absent),
 * creative id and campaign id through RTBBidInfo.
 */
package com.melnoto.sdk

import com.melnoto.sdk.response.RTBResponse
import java.io.Serializable

public class RTBBannerBid internal constructor(internal val response: RTBResponse, internal val bannerSize: RTBBannerSize) :
    RTBBidInfo(response.pricingCPM, response.bidder ?: "", response.creativeId, response.campaignId), Serializable {
}
