/*
 * Writes SDK log output under one tag, gated by level, and splits long messages into pieces.
 */
package com.melnoto.sdk.util

import android.util.Log
import com.melnoto.sdk.factory.LogConfig

/*
 * Logger /Android supports up to 4000 characters in one call./
 */
internal object Logger {
    /**
     * At the default Log.ASSERT, only ASSERT messages pass through this field. Setting it to
     * Log.DEBUG also lets ERROR through.
     */
    var logLevel: Int = Log.ASSERT

    fun printChunked(level: Int, message: String) {
        var message = message
        while (message.length > 4000) {
            // Cuts at the last newline at or before index 4000, or hard at 4000 if there is none.
            // A 9000-character message with no newlines prints as 4000, 4000 and 1000 characters,
            // minus any whitespace trimmed from the ends of each remainder.
            var index = message.lastIndexOf("\n", 4000)
            if (index == -1) index = 4000

            val partialMessage = message.substring(0, index)
            Log.println(level, LogConfig.TAG, partialMessage)
            message = message.substring(index).trim { it <= ' ' }
        }
        Log.println(level, LogConfig.TAG, message)
    }

    fun isLoggable(level: Int): Boolean {
        return Log.isLoggable(LogConfig.TAG, level)
                || logLevel <= level
    }

    fun tagMessage(taggable: Taggable, msg: String): String {
        return taggable.tag + ": " + msg
    }
}
