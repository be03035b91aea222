package com.melnoto.sdk.endcard

import com.melnoto.sdk.mraid.ViewCallback

/**
 * The end card page's callback: loaded is ready, failed is a warning.
 */
internal interface EndCardViewCallback : ViewCallback {
    fun onResult(success: Boolean)
    fun onReady(width: Int, height: Int)
    fun onWarning(message: String?)
    fun onEvent(message: String?)

    /**
     * The page reports no size, so onReady always receives 0 by 0.
     */
    override fun onLoaded() = onReady(0, 0)

    override fun onFailed() = onWarning(null)
}
