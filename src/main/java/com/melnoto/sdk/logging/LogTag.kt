package com.melnoto.sdk.logging

/**
 * Names the source of a log line; RtbLog puts the tag in front of the message.
 */
fun interface LogTag {
    /**
     * Called each time a line is formatted, so the tag can be computed on demand.
     */
    fun getTag(): String
}

/** Logs the message at VERBOSE under this tag; the message is built only when that level is on. */
internal fun LogTag.logv(message: () -> String) {
    if (RtbLog.isLoggable(android.util.Log.VERBOSE)) {
        // logLong splits messages longer than 4000 characters across several log lines.
        RtbLog.logLong(android.util.Log.VERBOSE, RtbLog.formatTag(this, message()))
    }
}

/** Logs the message at ERROR under this tag; the message is built only when that level is on. */
internal fun LogTag.loge(message: () -> String) {
    if (RtbLog.isLoggable(android.util.Log.ERROR)) {
        RtbLog.logLong(android.util.Log.ERROR, RtbLog.formatTag(this, message()))
    }
}
