package com.melnoto.sdk.banner

import com.melnoto.sdk.model.ContentItem
import com.melnoto.sdk.vast.VastAdData

/**
 * Result of caching a parsed VAST ad: the cached video (and end card), or the error.
 */
interface CacheCallback {
    /**
     * omidVendors holds the non-empty vendor keys of the verification resources.
     */
    fun onCacheSuccess(
        adParams: VastAdData?,
        videoFilePath: String?,
        endCardData: ContentItem?,
        endCardFilePath: String?,
        omidVendors: List<String>?
    )

    /**
     * The error may be null.
     */
    fun onCacheError(error: Throwable?)
}
