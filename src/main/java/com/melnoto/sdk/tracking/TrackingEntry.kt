package com.melnoto.sdk.tracking

/**
 * A tracking URL of the playing video, fired once the playback passes offset (ms).
 */
class TrackingEntry(val offset: Int, val event: String?, val url: String?)
