/*
 * Logs under one fixed tag with a level filter. A level passes when Android's Log.isLoggable
 * allows the tag or when it reaches the user-set threshold. The public v/d/i/w/e calls prefix a
 * context name and optionally append a stack trace. They then send the text through a writer that
 * prints it in pieces of at most 4000 characters.
 */
package com.melnoto.sdk.internal.helpers

import android.util.Log

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
object RTBLogger {

    private const val TAG = "RTBSdk"
    /**
     * Log.ASSERT is the highest level, so by default only ASSERT passes unless the system enables
     * the tag. After setUserSetLogLevel(Log.WARN), ERROR passes and DEBUG does not.
     */
    private var userSetLogLevel = Log.ASSERT
    private const val MAX_LOG_LENGTH = 4000

    fun isLoggable(logLevel: Int): Boolean {
        if (Log.isLoggable(TAG, logLevel)) {
            return true
        }
        return userSetLogLevel <= logLevel
    }

    val logLevel: Int
        get() {
            // setOf keeps insertion order, so the loop returns the lowest level that passes, e.g.
            // WARN when the user threshold is WARN.
            val orderedLogLevels = setOf(
                Log.VERBOSE,
                Log.DEBUG,
                Log.INFO,
                Log.WARN,
                Log.ERROR,
                Log.ASSERT
            )

            for (level in orderedLogLevels) {
                if (isLoggable(level)) {
                    return level
                }
            }
            return Log.ASSERT
        }

    fun v(context: Any, msg: String) {
        log(Log.VERBOSE, formatMessage(context, msg))
    }

    fun v(context: Any, msg: String, tr: Throwable) {
        log(Log.VERBOSE, formatMessage(context, msg), tr)
    }

    fun d(context: Any, msg: String) {
        log(Log.DEBUG, formatMessage(context, msg))
    }

    fun d(context: Any, msg: String, tr: Throwable) {
        log(Log.DEBUG, formatMessage(context, msg), tr)
    }

    fun i(context: Any, msg: String) {
        log(Log.INFO, formatMessage(context, msg))
    }

    fun i(context: Any, msg: String, tr: Throwable) {
        log(Log.INFO, formatMessage(context, msg), tr)
    }

    fun w(context: Any, msg: String) {
        log(Log.WARN, formatMessage(context, msg))
    }

    fun w(context: Any, msg: String, tr: Throwable) {
        log(Log.WARN, formatMessage(context, msg), tr)
    }

    fun e(context: Any, msg: String) {
        log(Log.ERROR, formatMessage(context, msg))
    }

    fun e(context: Any, msg: String, tr: Throwable) {
        log(Log.ERROR, formatMessage(context, msg), tr)
    }

    private fun log(level: Int, message: String, throwable: Throwable?) {
        var message = message
        // The stack trace text is appended on following lines, so it goes through the same
        // chunking as the message.
        if (throwable != null) {
            message += """
                
                ${Log.getStackTraceString(throwable)}
                """.trimIndent()
        }

        log(level, message)
    }

    private fun log(level: Int, message: String) {
        var message = message
        // Split long messages into chunks, preferably at line breaks
        while (message.length > MAX_LOG_LENGTH) {
            // Cuts at the last newline at or before index 4000, else at exactly 4000; a
            // 9000-character message with no newlines prints as 4000, 4000 and 1000.
            var newLinePos = message.lastIndexOf("\n", MAX_LOG_LENGTH)
            if (newLinePos == -1) {
                newLinePos = MAX_LOG_LENGTH
            }
            val subMessage = message.substring(0, newLinePos)
            Log.println(level, TAG, subMessage)
            message = message.substring(newLinePos).trim { it <= ' ' }
        }

        Log.println(level, TAG, message)
    }

    private fun formatMessage(context: Any, msg: String): String {
        // For example, RTBNetworkService::class.java gives "RTBNetworkService: msg", and an
        // instance uses its class's simple name.
        val contextName = when(context) {
            is String -> context
            is Class<*> -> context.simpleName
            else -> context.javaClass.simpleName
        }
        return "$contextName: $msg"
    }

    /**
     * Log level set by user e.g. Log.WARN.
     *
     * @param userSetLogLevel User set log level.
     */
    fun setUserSetLogLevel(userSetLogLevel: Int) {
        this.userSetLogLevel = userSetLogLevel
    }
}
