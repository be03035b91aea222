package com.melnoto.sdk.queue

/**
 * Types of an ActionQueue.
 */
internal object Constants {
    /**
     * Trackers are read as soon as the ad is shown, without a viewability delay.
     */
    const val AUTO_READABLE = 0
}
