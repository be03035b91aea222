/*
 * Parses an ad response JSON string into a serializable data holder; fromJson reads each field
 * under the name its CodingKeys entry returns from key(), so the JSON names are kept only in the
 * enum.
 */
package com.melnoto.sdk

import com.melnoto.sdk.internal.datamodel.CodingKey
import java.io.Serializable
import org.json.JSONObject
import org.json.JSONTokener

data class RTBResponse(
    var placementId: Int,
    var adCreative: String,
    var width: Int?,
    var height: Int?,
    var deal: String?,
    var pricingCPM: Float
): Serializable {

    companion object {

        /**
         * Placement id, creative markup and CPM price are required, so org.json throws
         * JSONException when any of them is missing or has the wrong type. Width, height and deal
         * become null when their key is absent.
         */
        fun fromJson(jsonString: String): RTBResponse {
            val json = JSONObject(JSONTokener(jsonString))
            val placementId: Int = json.getInt(CodingKeys.PLACEMENT_ID.key())
            val adCreative = json.getString(CodingKeys.AD_CREATIVE.key())
            val width = if(json.has(CodingKeys.WIDTH.key()))json.getInt(CodingKeys.WIDTH.key()) else null
            val height = if(json.has(CodingKeys.HEIGHT.key()))json.getInt(CodingKeys.HEIGHT.key()) else null
            val deal = if(json.has(CodingKeys.DEAL.key()))json.getString(CodingKeys.DEAL.key()) else null
            // The price is read as a double and narrowed to Float, so values needing more
            // precision than Float holds are rounded.
            val pricingCPM = json.getDouble(CodingKeys.PRICING_CPM.key()).toFloat()
            return RTBResponse(placementId, adCreative, width, height, deal, pricingCPM)
        }
    }

    enum class CodingKeys(private val key: String): CodingKey {
        PLACEMENT_ID("placementId"),
        AD_CREATIVE("adm"),
        WIDTH(""),
        HEIGHT(""),
        DEAL(""),
        PRICING_CPM("pricing-cpm");
        override fun key() = key
    }

}
