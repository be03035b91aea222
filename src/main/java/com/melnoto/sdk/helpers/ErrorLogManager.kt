package com.melnoto.sdk.helpers

import android.text.TextUtils
import com.melnoto.sdk.l0.ErrorCode
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog

internal object ErrorLogManager {
    // Error URLs that are logged when an error is reported
    var pendingErrors: ArrayList<String>? = null
    val logTag = LogTag { "ErrorLog" }

    @Synchronized
    fun logError(error: ErrorCode) {
        // Nothing happens until pendingErrors has been assigned a non-empty list.
        if (pendingErrors.isNullOrEmpty()) {
            return
        }
        for (errorUrl in pendingErrors!!) {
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
