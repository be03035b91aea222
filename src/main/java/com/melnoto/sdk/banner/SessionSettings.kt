package com.melnoto.sdk.banner

/**
 * Whether the rewarded activity is in the foreground and active.
 */
class SessionSettings private constructor() {
    /**
     * Volatile, so a write on one thread is seen by reads on other threads.
     */
    @Volatile
    var isInForeground = false

    @Volatile
    var isActive = false

    companion object {
        /**
         * The private constructor means this is the only instance.
         */
        val instance = SessionSettings()

        /**
         * Shows an ad even while no rewarded activity is active.
         */
        var showWhenInactive = false
    }
}
