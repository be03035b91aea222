package com.melnoto.sdk.banner

import com.melnoto.sdk.helpers.EventReporter
import com.melnoto.sdk.model.ContentItem

/**
 * Forwards player events and player info messages to the [AdController].
 */
class VideoEventAdapter(private val controller: AdController) : EventReporter {
    /**
     * Pure delegation; nullable event arguments reach the controller unchanged.
     */
    override fun onEvent(eventName: String?, content: ContentItem?, extra: String?) =
        controller.onEvent(eventName, content, extra)

    override fun onPlayerInfo(info: PlayerInfo) =
        controller.onPlayerInfo(info)

}
