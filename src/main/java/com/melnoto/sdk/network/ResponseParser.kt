/*
 * Turns the ad server's JSON body into an RTBResponse, reading every field from one JSONObject.
 */
package com.melnoto.sdk.network

import com.melnoto.sdk.response.RTBResponse
import org.json.JSONObject

/**
 * Parses the ad server's JSON answer into an RTBResponse. placementId, adm and pricing-cpm are
 * required (a JSONException otherwise); the other keys may be absent.
 */
internal class ResponseParser {
    fun parse(body: String): RTBResponse {
        // A body that is not a JSON object throws JSONException here, and a missing required key
        // throws at its get call, so no partly filled response is returned.
        val json = JSONObject(body)
        // The optional string fields come out null both when the key is absent and when its value
        // is empty; a missing closeButtonDelay becomes 0, and pricing-cpm is read as a Double and
        // then narrowed to Float.
        return RTBResponse(
            placementId = json.getInt("placementId"),
            adCreative = json.getString("adm"),
            width = if (json.has("width")) json.getInt("width") else null,
            height = if (json.has("height")) json.getInt("height") else null,
            deal = json.optString("deal").ifEmpty { null },
            pricingCPM = json.getDouble("pricing-cpm").toFloat(),
            bidder = json.optString("bidder").ifEmpty { null },
            closeButtonDelay = json.optInt("closeButtonDelay", 0),
            impressionUrl = json.optString("impressionUrl").ifEmpty { null },
            clickUrl = json.optString("clickUrl").ifEmpty { null },
            creativeId = json.optString("creativeId").ifEmpty { null },
            campaignId = json.optString("campaignId").ifEmpty { null },
            exthybridType = if (json.has("exthybridtype")) json.getInt("exthybridtype") else null
        )
    }
}
