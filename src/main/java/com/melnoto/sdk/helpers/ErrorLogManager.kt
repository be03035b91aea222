package com.melnoto.sdk.helpers

import android.text.TextUtils
import com.melnoto.sdk.l0.ErrorCode
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog

internal object ErrorLogManager {
    // Error URLs that are logged when an error is reported
    var errorUrls: ArrayList<String>? = null
    val logTag = LogTag { "ErrorLog" }

    @Synchronized
    fun logError(error: ErrorCode) {
        // Nothing happens until errorUrls has been assigned a non-empty list.
        if (errorUrls.isNullOrEmpty()) {
            return
        }
        for (errorUrl in errorUrls!!) {
            if (TextUtils.isEmpty(errorUrl)) {
                continue
            }
            // Each template gets the numeric code substituted for [ERRORCODE] and is only logged
            // here, not requested.
            val url = errorUrl.replace("[ERRORCODE]", error.code.toString())
            RtbLog.d(logTag) { url }
        }
    }
}
