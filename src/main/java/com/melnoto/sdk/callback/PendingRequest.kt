package com.melnoto.sdk.callback

/**
 * A failed request kept for a later resend: delay counts the rounds to wait, attempts the resends
 * so far; after MAX_ATTEMPTS it expires.
 */
internal class PendingRequest(val url: String, val body: String?, val headers: Map<String, String>?) {
    /**
     * Starts at 0, so a new entry is resent in its first drain round.
     */
    var delay = 0
    var attempts = 0

    /** Waits one more round before the resend. */
    fun defer() {
        delay--
    }

    fun isExpired(): Boolean = attempts >= MAX_ATTEMPTS

    private companion object {
        /**
         * After the fourth resend, attempts is 4 and a failure is no longer queued.
         */
        const val MAX_ATTEMPTS = 4
    }
}
