package com.melnoto.sdk.logging

import android.util.Log
import com.melnoto.sdk.logger.LogLevel

/**
 * The MRAID code's logger: joins the parts of a message with spaces and writes them through RtbLog.
 */
internal object Logger {
    fun getCurrentLevel(): LogLevel = LogLevel.values().firstOrNull { it.value >= RtbLog.logLevel } ?: LogLevel.error

    fun log(vararg parts: Any?) = write(Log.VERBOSE, parts)

    fun debug(vararg parts: Any?) = write(Log.DEBUG, parts)

    fun warning(vararg parts: Any?) = write(Log.WARN, parts)

    fun error(vararg parts: Any?) = write(Log.ERROR, parts)

    private fun write(priority: Int, parts: Array<out Any?>) {
        if (RtbLog.isLoggable(priority)) RtbLog.logLong(priority, parts.joinToString(" "))
    }
}
