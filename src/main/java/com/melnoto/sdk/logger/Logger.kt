package com.melnoto.sdk.logger

import android.util.Log

internal typealias Logger = com.melnoto.sdk.logging.Logger

/** Log levels of the MRAID code, with the android.util.Log priority of each. */
internal enum class LogLevel(val value: Int) {
    verbose(Log.VERBOSE),
    debug(Log.DEBUG),
    info(Log.INFO),
    warning(Log.WARN),
    error(Log.ERROR)
}
