/*
 * Holds one shared ErrorLogger, whose loge passes a tag and a lazily built message to RtbLog.e.
 */
package com.melnoto.sdk.common

import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog

internal object Constants {
    val logger = ErrorLogger()

    class ErrorLogger {
        fun loge(tag: LogTag, message: () -> String) = RtbLog.e(tag, message)
    }
}
