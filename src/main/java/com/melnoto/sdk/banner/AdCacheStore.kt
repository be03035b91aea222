package com.melnoto.sdk.banner

import com.melnoto.sdk.logging.LogTag

/**
 * The cache side of one rewarded load; its tag names the cache errors in the log.
 */
class AdCacheStore {
    /**
     * Public so that AdCallbackWrapper logs cache errors under this tag.
     */
    val logTag = LogTag { "AdCacheStore" }
}
