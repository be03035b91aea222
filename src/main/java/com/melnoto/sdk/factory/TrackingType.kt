package com.melnoto.sdk.factory

/**
 * Kind of a fired tracker, as written in the tracking log.
 */
internal enum class TrackingType {
    /**
     * The tracking log uses the constant's name, so renaming a constant changes what is written.
     */
    IMPRESSION,
    CLICK
}
