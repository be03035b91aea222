/*
 * Turns VAST load results into either a streaming or a caching request, or into a cache error for
 * the callback. When params are ready, it builds an AdRequestContext whose result listener is a
 * CacheResultListener around the same callback. The later stream or cache outcome reaches that
 * callback through the listener.
 */
package com.melnoto.sdk.banner

import android.content.Context
import com.melnoto.sdk.l0.ErrorCode
import com.melnoto.sdk.l0.ErrorException
import com.melnoto.sdk.helpers.AdRequestContext
import com.melnoto.sdk.helpers.AdRequestStore
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.vast.VastAdData
import com.melnoto.sdk.vast.VastAdLoadListener

class AdCallbackWrapper internal constructor(
    private val cacheStore: AdCacheStore,
    private val context: Context,
    private val callback: CacheCallback
) : VastAdLoadListener {

    override fun onAdParamsReady(adParams: VastAdData, tag: String?) {
        val request = AdRequestContext(context, adParams, CacheResultListener(callback, adParams, cacheStore))
        // The shared flag is set before either request type starts, whether the ad streams or
        // caches.
        AdRequestStore.loadStarted = true
        if (adParams.streamingEnabled) {
            request.stream()
        } else {
            request.cache()
        }
    }

    /**
     * No request is made here; the message is logged under the store's tag and reported as
     * CACHE_ERROR.
     */
    override fun onCacheError(message: PlayerInfo) {
        RtbLog.e(cacheStore.logTag, message.message)
        callback.onCacheError(ErrorException(ErrorCode.CACHE_ERROR, message.message))
    }
}
