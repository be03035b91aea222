/*
 * Turns a bid response into a native ad and its bid details for the native ad loaders built on
 * this class. parseNativeAdAssets reads the ad markup JSON into an RTBNativeAd and returns null if
 * parsing fails. populateAdResponseAndReturnBidInfo fills the auction price macro into the
 * creative and tracking URLs, then builds the RTBBidInfo. Subclasses supply the log tag used in
 * debug output, along with the request manager and callback.
 */
package com.melnoto.sdk

import android.util.Log
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.request.NativeAdRequest
import com.melnoto.sdk.request.RequestCallback
import com.melnoto.sdk.response.RTBResponse
import org.json.JSONObject
import org.json.JSONTokener

abstract class RTBBaseNativeAdLoader {

    internal abstract fun getLogTag(): LogTag

    internal abstract fun getRequestManagerDelegate(): RequestCallback

    internal abstract fun getRequestManager(): NativeAdRequest

    /**
     * Fixed value, stamped onto every ad built by parseNativeAdAssets.
     */
    val networkName: String
        get() = "Gravite"

    /**
     * The tracker lists start with the response's own click and impression URLs when they are not
     * null, and the markup's trackers are appended after them. Any exception, such as a missing
     * required key or malformed JSON, is logged and yields null rather than a partial ad.
     */
    fun parseNativeAdAssets(admString: String, clickUrl: String?, impUrl: String?): RTBNativeAd? {
        return try {
            val clickTrackers = mutableListOf<String>()
            val impTrackers = mutableListOf<String>()

            clickUrl?.let { clickTrackers.add(it) }
            impUrl?.let { impTrackers.add(it) }

            // link, link.url, link.clicktrackers, imptrackers and assets are all required, because
            // the get calls throw when any of them is absent.
            val jsonObject = JSONObject(JSONTokener(admString))
            val linkObject = jsonObject.getJSONObject("link")
            val linkUrl = linkObject.getString("url")
            val clickTrackerArray = linkObject.getJSONArray("clicktrackers")
            for (i in 0 until clickTrackerArray.length()) {
                clickTrackers.add(clickTrackerArray.getString(i))
            }

            val impTrackerArray = jsonObject.getJSONArray("imptrackers")
            for (i in 0 until impTrackerArray.length()) {
                impTrackers.add(impTrackerArray.getString(i))
            }

            var title: String? = null
            var description: String? = null
            var ctaText: String? = null
            var sponsoredBy: String? = null
            var iconImageURL: String? = null
            var productImageURL: String? = null
            var rating: Int? = null

            val assets = jsonObject.getJSONArray("assets")
            for (i in 0 until assets.length()) {
                val asset = assets.getJSONObject(i)
                // Asset ids map as 1 title, 2 icon image, 3 product image, 4 body, 5 rating, 7
                // sponsor and 8 call-to-action, and other ids are skipped. A repeated id
                // overwrites the earlier value. An asset without its sub-object sets that field to
                // null, while a sub-object lacking text, url or value throws.
                when (asset.getInt("id")) {
                    1 -> {
                        val titleObject = asset.optJSONObject("title")
                        title = titleObject?.getString("text")
                    }
                    2 -> {
                        val iconObject = asset.optJSONObject("img")
                        iconImageURL = iconObject?.getString("url")
                    }
                    3 -> {
                        val productObject = asset.optJSONObject("img")
                        productImageURL = productObject?.getString("url")
                    }
                    4 -> {
                        val descObject = asset.optJSONObject("data")
                        description = descObject?.getString("value")
                    }
                    5 -> {
                        val ratingObject = asset.optJSONObject("data")
                        // The rating must be an integer string: "4" gives 4, while "4.5" or "five"
                        // gives null.
                        rating = ratingObject?.getString("value")?.toIntOrNull()
                    }
                    7 -> {
                        val sponsoredObject = asset.optJSONObject("data")
                        sponsoredBy = sponsoredObject?.getString("value")
                    }
                    8 -> {
                        val ctaObject = asset.optJSONObject("data")
                        ctaText = ctaObject?.getString("value")
                    }
                }
            }

            RTBNativeAd(
                headline = title,
                sponsoredBy = sponsoredBy,
                body = description,
                iconImage = iconImageURL,
                productImage = productImageURL,
                rating = rating,
                ctaText = ctaText,
                clickURL = linkUrl,
                clickTrackerURLs = clickTrackers,
                impressionTrackerURLs = impTrackers,
                networkName = networkName
            )

        } catch (e: Exception) {
            // Logs only when debug logging is enabled, and null is returned either way.
            if (RtbLog.isLoggable(Log.DEBUG)) {
                RtbLog.logException(Log.DEBUG, RtbLog.formatTag(getLogTag(), "Native ad failed to parse assets"), e)
            }
            null
        }
    }

    /**
     * Mutates the response in place, so later readers of adCreative, impressionUrl and clickUrl
     * see the substituted price. Each macro becomes the Float's text, so 1.25f gives "1.25", and
     * null tracking URLs stay null.
     */
    internal fun populateAdResponseAndReturnBidInfo(response: RTBResponse): RTBBidInfo {
        // Replace ${AUCTION_PRICE} with actual pricing CPM value in the response
        response.adCreative = response.adCreative.replace(
            "\${AUCTION_PRICE}",
            response.pricingCPM.toString()
        )

        // Replace ${AUCTION_PRICE} in impression and click URLs
        response.impressionUrl = response.impressionUrl?.replace(
            "\${AUCTION_PRICE}", response.pricingCPM.toString()
        )
        response.clickUrl = response.clickUrl?.replace(
            "\${AUCTION_PRICE}", response.pricingCPM.toString()
        )

        // A null bidder becomes an empty string, and the creative and campaign ids pass through
        // unchanged, possibly null.
        val bidInfo = RTBBidInfo(
            priceCPM = response.pricingCPM,
            bidder = response.bidder ?: "",
            creativeId = response.creativeId,
            campaignId = response.campaignId
        )
        if (RtbLog.isLoggable(Log.DEBUG)) {
            RtbLog.logLong(Log.DEBUG, RtbLog.formatTag(getLogTag(), "Native ad did load with bid: $bidInfo"))
        }
        return bidInfo
    }
}
