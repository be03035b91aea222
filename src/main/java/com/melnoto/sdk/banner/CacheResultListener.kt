/*
 * Turns the outcome of a cache request into calls on CacheCallback. On success it gathers vendor
 * keys from the ad's verification resources and passes them along with the file paths and end
 * card. On error it logs the message and wraps it as a CACHE_ERROR.
 */
package com.melnoto.sdk.banner

import com.melnoto.sdk.l0.ErrorCode
import com.melnoto.sdk.l0.ErrorException
import com.melnoto.sdk.helpers.EventReporter
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.model.ContentItem
import com.melnoto.sdk.vast.VastAdData

class CacheResultListener internal constructor(
    private val callback: CacheCallback,
    private val adParams: VastAdData?,
    private val cacheStore: AdCacheStore
) : EventReporter {

    override fun onCacheSuccess(videoFilePath: String?, content: ContentItem?, endCardFilePath: String?) {
        val verifications = ArrayList<String>()
        adParams?.verificationResources?.let {
            for (resource in it) {
                // Null or empty keys are skipped, so keys "a", "" and null give ["a"]. A null
                // adParams or resource list gives an empty list.
                if (!resource.vendorKey.isNullOrEmpty()) {
                    verifications.add(resource.vendorKey)
                }
            }
        }
        // adParams may be null and is forwarded as it is.
        callback.onCacheSuccess(adParams, videoFilePath, content, endCardFilePath, verifications)
    }

    override fun onCacheError(info: PlayerInfo) {
        RtbLog.e(cacheStore.logTag, info.message)
        callback.onCacheError(ErrorException(ErrorCode.CACHE_ERROR, info.message))
    }
}
