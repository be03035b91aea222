package com.melnoto.sdk.logging

/** How a signal collection ended: every DSP answered, or the time ran out first. */
internal enum class CollectionStatus {
    SUCCESS,
    /**
     * TimeoutTask passes TIMEOUT when the timer fires.
     */
    TIMEOUT
}
