package com.melnoto.sdk.helpers

/**
 * Whether a media load has started in this process.
 */
object AdRequestStore {
    /**
     * Volatile, so a value written on one thread is seen by others.
     */
    @Volatile
    var loadStarted = false
}
