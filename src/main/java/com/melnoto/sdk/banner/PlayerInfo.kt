package com.melnoto.sdk.banner

import android.text.TextUtils

/**
 * A player info message.
 */
class PlayerInfo(msg: String) {
    /**
     * Get the player message.
     *
     * @return The log message.
     *
     */
    val message = if (TextUtils.isEmpty(msg)) "Unknown error" else msg

    /**
     * Shows the substituted message, so an empty input prints "Unknown error".
     */
    override fun toString(): String {
        return "PlayerInfo{" +
                "message='" + message + '\'' +
                '}'
    }
}
