package com.melnoto.sdk.vast

import com.melnoto.sdk.internal.vast.core.vpaid.models.vast.Icon
import com.melnoto.sdk.internal.vast.core.vpaid.models.vast.Tracking
import com.melnoto.sdk.model.ContentItem

import java.util.ArrayList

/**
 * Holds one parsed VAST ad. The URL lists start empty and are never reassigned, so callers add to
 * them instead of replacing them.
 */
class VastAdData {

    var adTitle: String? = null
    var adId: String? = null
    var inline: Boolean = false
    var adSystem: String? = null
    var adDescription: String? = null
    var icon: Icon? = null

    /**
     * -1 means the position has not been set.
     */
    var position: Int = -1

    val videoFileUrls: ArrayList<String> = ArrayList()
    val impressionUrls: ArrayList<String> = ArrayList()
    val clickUrls: ArrayList<String> = ArrayList()
    val creativeViewUrls: ArrayList<String> = ArrayList()
    val startUrls: ArrayList<String> = ArrayList()
    val firstQuartileUrls: ArrayList<String> = ArrayList()
    val midpointUrls: ArrayList<String> = ArrayList()
    val thirdQuartileUrls: ArrayList<String> = ArrayList()
    val completeUrls: ArrayList<String> = ArrayList()
    val pauseUrls: ArrayList<String> = ArrayList()
    val clickTrackingUrls: ArrayList<String> = ArrayList()
    var sequence : Int? = null

    /**
     * Seconds after which the ad may be skipped or closed; -1 when not set.
     */
    var skipOffset: Int = -1

    /**
     * Plays the media file from its URL instead of caching it first.
     */
    var streamingEnabled: Boolean = false

    val errorUrls: ArrayList<String> = ArrayList()
    val trackingEvents: ArrayList<Tracking> = ArrayList()
    val verificationResources: ArrayList<VerificationResource> = ArrayList()

    /**
     * The companion shown as the end card after the video, where it opens on a click, and the
     * trackers of its creativeView.
     */
    var endCard: ContentItem? = null
    var endCardClickUrl: String? = null
    val endCardViewUrls: ArrayList<String> = ArrayList()

    /**
     * Appends after any URLs already collected, and keeps duplicates.
     */
    fun addVideoFileUrls(videoFileUrlsList: ArrayList<String>) {
        videoFileUrls.addAll(videoFileUrlsList)
    }

    fun addClickTrackingUrls(list: ArrayList<String>) {
        clickTrackingUrls.addAll(list)
    }
}
