/*
 * Forwards ad-load callbacks to the listener of an AdRequestContext under its request id, and
 * reloads after errors while retriesLeft stays non-negative.
 */
package com.melnoto.sdk.helpers

import com.melnoto.sdk.banner.PlayerInfo
import com.melnoto.sdk.l0.ErrorCode
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.model.ContentItem
import java.util.Locale

class AdLoadListenerImpl(
    val requestContext: AdRequestContext, val adItem: ContentItem?
) : AdLoadListener {

    override fun reportEvent(event: String?) {
        requestContext.listener!!.onResult(requestContext.requestId, adItem, event)
    }

    override fun onError(info: PlayerInfo) {
        ErrorLogManager.logError(ErrorCode.COMPANION)
        // The decrement comes first, so retriesLeft 1 gives one reload (1 to 0), and the next
        // error makes it -1 and reports a null result.
        requestContext.retriesLeft--

        // Retry while attempts remain, otherwise report the failure
        if (requestContext.retriesLeft >= 0) {
            requestContext.load()
        } else {
            requestContext.listener!!.onResult(requestContext.requestId, null, null)
        }
    }

    override fun onProgress(progress: Double) {
        // Locale.US keeps the dot as the decimal separator, so 0.4567 logs as Loaded: 45.67%.
        val progressString =
            String.format(Locale.US, "Loaded: %.2f%%", progress * 100)
        RtbLog.d(requestContext.logTag) { progressString }
    }
}
