package com.melnoto.sdk.helpers

import com.melnoto.sdk.banner.PlayerInfo
import com.melnoto.sdk.model.ContentItem

/**
 * Reports what a cache request or the player did. A cache request ends in onResult: a file path
 * is a cached file, no path means every try failed.
 */
interface EventReporter {
    /**
     * Every method has an empty default, so implementors override only what they need.
     */
    fun onCacheSuccess(videoFilePath: String?, content: ContentItem?, endCardFilePath: String?) {}

    fun onCacheError(info: PlayerInfo) {}

    fun onEvent(eventName: String?, content: ContentItem?, extra: String?) {}

    fun onPlayerInfo(info: PlayerInfo) {}

    /**
     * A null path becomes a cache error; a path becomes a success without an end card path.
     */
    fun onResult(requestId: Int, content: ContentItem?, path: String?) {
        if (path == null) {
            onCacheError(PlayerInfo("Caching the media file failed (request $requestId)"))
        } else {
            onCacheSuccess(path, content, null)
        }
    }
}
