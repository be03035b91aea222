package com.melnoto.sdk.util

import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog

/**
 * Log helpers for messages made of parts; callers check RtbLog.isLoggable first.
 */
internal object LogUtils {
    /** Writes the text followed by the value under the tag, at the given level. */
    fun logJoined(text: String, value: String, tag: LogTag, level: Int) {
        // The two parts are joined only here, after the caller's level check.
        RtbLog.logLong(level, RtbLog.formatTag(tag, text + value))
    }
}
