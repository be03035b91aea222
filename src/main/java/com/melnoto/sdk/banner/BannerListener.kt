package com.melnoto.sdk.banner

import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog

/**
 * Hears the status of the ad controller (200 once released).
 */
interface BannerListener {
    /**
     * By default the status is only logged at debug level.
     */
    fun onStatusChanged(status: Int) {
        RtbLog.d(LogTag { "BannerListener" }) { "Ad status: $status" }
    }
}
