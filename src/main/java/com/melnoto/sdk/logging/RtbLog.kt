/*
 * Gates and writes the SDK's log output under one Android tag: isLoggable decides, formatTag puts
 * a LogTag in front of the text, and logLong splits the text for Log.println. Callers check
 * isLoggable before building a message. The d and e helpers do that check themselves, and their
 * lambda forms build the message only once it passes.
 */
package com.melnoto.sdk.logging

import android.util.Log
import com.melnoto.sdk.RTBSDKManager
import com.melnoto.sdk.factory.LogConfig

object RtbLog {
    var logLevel = RTBSDKManager.logLevel

    /**
     * Either check is enough: the platform's per-tag setting or the SDK threshold. With logLevel
     * at Log.WARN, an ERROR message prints, and a DEBUG one prints only if the tag is enabled for
     * it on the device.
     */
    fun isLoggable(level: Int): Boolean {
        if (Log.isLoggable(LogConfig.TAG, level)) return true
        // logLevel starts at RTBSDKManager.logLevel, whose setter keeps the two in step.
        return logLevel <= level
    }

    fun formatTag(tag: LogTag, message: String?): String {
        return tag.getTag() + ": " + message
    }

    fun logException(priority: Int, message: String?, e: Throwable) {
        val eText = ("\n                \n                " +
                Log.getStackTraceString(e) +
                "\n                ").trimIndent()
        logLong(priority, message + eText)
    }

    fun logLong(priority: Int, message: String?) {
        var text = message
        // Print in chunks of at most 4000 chars, preferring line breaks and trimming each remainder
        while (text!!.length > 4000) {
            val maxBreak = text.lastIndexOf("\n", 4000)
            val breakIndex = if (maxBreak == -1) 4000 else maxBreak
            val subText: String = text.substring(0, breakIndex)
            Log.println(priority, LogConfig.TAG, subText)

            text = text.substring(breakIndex)

            var left = 0
            var right: Int = text.length - 1
            var endFound = false
            while (left <= right) {
                val index = if (!endFound) left else right
                val isWhitespace = text[index].code <= ' '.code
                if (!endFound) {
                    if (!isWhitespace) endFound = true else left++
                } else {
                    if (isWhitespace) right-- else break
                }
            }

            text = text.substring(left, right + 1)
        }
        Log.println(priority, LogConfig.TAG, text)
    }
    fun log(priority: Int, message: String?) = logLong(priority, message)

    fun formatMessage(tag: LogTag, message: String?) = formatTag(tag, message)

    fun format(tag: LogTag, message: String?) = formatTag(tag, message)

    fun withTag(tag: LogTag, message: String?) = formatTag(tag, message)

    fun buildMessage(tag: LogTag, message: String?) = formatTag(tag, message)

    fun d(tag: LogTag, message: String?) {
        if (isLoggable(Log.DEBUG)) logLong(Log.DEBUG, formatTag(tag, message))
    }

    fun d(tag: LogTag, message: () -> String) {
        if (isLoggable(Log.DEBUG)) logLong(Log.DEBUG, formatTag(tag, message()))
    }

    fun debug(tag: LogTag, message: () -> String) = d(tag, message)

    fun e(tag: LogTag, message: String?) {
        if (isLoggable(Log.ERROR)) logLong(Log.ERROR, formatTag(tag, message))
    }

    fun e(tag: LogTag, message: () -> String) {
        if (isLoggable(Log.ERROR)) logLong(Log.ERROR, formatTag(tag, message()))
    }
}
