/*
 * Turns a VAST XML string into one VastAdData. A single pull-parser pass routes each known element
 * into a VastAdData for that document, and the result is then folded into the loader-wide
 * wrapperData. A document without InLine is treated as a wrapper: its VASTAdTagURI is fetched, and
 * the result goes to a VastParseCallback built from this loader and the listener. The chain ends
 * only at an InLine document that lists a playable progressive media file. The listener then gets
 * wrapperData with the media URLs sorted by how close their width is to the screen width.
 */
package com.melnoto.sdk.vast

import android.content.Context
import android.util.Xml
import com.melnoto.sdk.banner.PlayerInfo
import com.melnoto.sdk.callback.HttpRequester
import com.melnoto.sdk.helpers.AsyncExecutor
import com.melnoto.sdk.helpers.ErrorLogManager
import com.melnoto.sdk.internal.vast.core.vpaid.models.vast.Icon
import com.melnoto.sdk.internal.vast.core.vpaid.models.vast.Tracking
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.model.ContentItem
import com.melnoto.sdk.model.ContentType
import com.melnoto.sdk.screen.ScreenSize
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader
import kotlin.math.abs

/**
 * Reads a VAST document into a VastAdData. A Wrapper's trackers are kept and its VASTAdTagURI is
 * fetched and parsed in turn, until an InLine ad with a playable media file is found.
 */
class AdLoader(private val context: Context, private val screenSize: ScreenSize) {

    val logTag = LogTag { "VastAdLoader" }

    /**
     * What the wrappers passed so far collected; merged into the inline ad.
     */
    private val wrapperData = VastAdData()

    /**
     * Parses off the main thread; the listener hears onAdParamsReady or onError.
     */
    fun load(xml: String?, listener: VastAdLoadListener) {
        // Returns at once; parse runs on the shared executor's thread, and so do the listener
        // calls it makes directly.
        AsyncExecutor.executor.execute { parse(xml, listener) }
    }

    /**
     * Can also be called directly on the current thread. Because wrapperData belongs to the
     * loader, one loader must serve one ad; parsing an unrelated VAST with a used loader adds its
     * values to the previous ad's.
     */
    fun parse(xml: String?, callback: VastAdLoadListener) {
        if (xml.isNullOrBlank()) {
            callback.onError(PlayerInfo("Empty VAST response"))
            return
        }
        // data holds only this document, and it is merged into wrapperData after the loop whether
        // or not the document has an ad.
        val data = VastAdData()
        val mediaFiles = ArrayList<MediaFile>()
        var tagUri: String? = null
        var hasAd = false
        try {
            val parser = Xml.newPullParser()
            // Trimmed because XML allows nothing, not even whitespace, before the XML declaration.
            parser.setInput(StringReader(xml.trim()))
            var icon: Icon? = null
            var vendor: String? = null
            var script: String? = null
            var verificationParams: String? = null
            // 1 inside the Companion read as the end card, 2 inside any other Companion.
            var companion = 0
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    // nextText consumes each element read with text() up to its end tag, so the
                    // END_TAG branch below only sees Verification, Icon and Companion. nextText
                    // also throws if such an element holds child elements, and the catch turns
                    // that into onError.
                    when (parser.name) {
                        "Ad" -> {
                            hasAd = true
                            data.adId = parser.getAttributeValue(null, "id")
                            // A non-numeric sequence becomes null, and mergeWrapper then keeps the
                            // earlier value.
                            data.sequence = parser.getAttributeValue(null, "sequence")?.toIntOrNull()
                        }
                        "InLine" -> data.inline = true
                        "AdSystem" -> data.adSystem = text(parser)
                        "AdTitle" -> data.adTitle = text(parser)
                        "Description" -> data.adDescription = text(parser)
                        "Impression" -> text(parser)?.let { data.impressionUrls.add(it) }
                        "Error" -> text(parser)?.let { data.errorUrls.add(it) }
                        "VASTAdTagURI" -> tagUri = text(parser)
                        "Linear" -> data.skipOffset =
                            seconds(parser.getAttributeValue(null, "skipoffset"))
                        "Tracking" -> {
                            val name = parser.getAttributeValue(null, "event")
                            val offset = parser.getAttributeValue(null, "offset")
                            val url = text(parser)
                            // Inside a Companion, only creativeView trackers of the end-card
                            // Companion are kept. Outside Companions, every tracker goes to
                            // trackingEvents, and the seven named events also go to their own
                            // lists.
                            if (companion > 0) {
                                if (companion == 1 && url != null && name == "creativeView") data.endCardViewUrls.add(url)
                            } else if (url != null) {
                                data.trackingEvents.add(Tracking(name, offset, url))
                                when (name) {
                                    "creativeView" -> data.creativeViewUrls.add(url)
                                    "start" -> data.startUrls.add(url)
                                    "firstQuartile" -> data.firstQuartileUrls.add(url)
                                    "midpoint" -> data.midpointUrls.add(url)
                                    "thirdQuartile" -> data.thirdQuartileUrls.add(url)
                                    "complete" -> data.completeUrls.add(url)
                                    "pause" -> data.pauseUrls.add(url)
                                }
                            }
                        }
                        "ClickThrough" -> text(parser)?.let { data.clickUrls.add(it) }
                        "ClickTracking" -> text(parser)?.let { data.clickTrackingUrls.add(it) }
                        "MediaFile" -> {
                            val type = parser.getAttributeValue(null, "type")
                            val delivery = parser.getAttributeValue(null, "delivery")
                            // A missing or non-numeric width counts as 0, so the sort below ranks
                            // the file by the full screen width.
                            val width = parser.getAttributeValue(null, "width")?.toIntOrNull() ?: 0
                            val url = text(parser)
                            // Only progressive files of a type the MediaPlayer plays can be cached.
                            if (url != null && delivery != "streaming" && type in PLAYABLE_TYPES) {
                                mediaFiles.add(MediaFile(url, width))
                            }
                        }
                        "Verification" -> {
                            // Resetting script and params keeps one Verification's values out of
                            // the next one, which is added at its end tag.
                            vendor = parser.getAttributeValue(null, "vendor")
                            script = null
                            verificationParams = null
                        }
                        "JavaScriptResource" -> script = text(parser)
                        "VerificationParameters" -> verificationParams = text(parser)
                        "Icon" -> icon = Icon().apply {
                            program = parser.getAttributeValue(null, "program")
                            width = parser.getAttributeValue(null, "width")?.toIntOrNull() ?: -1
                            height = parser.getAttributeValue(null, "height")?.toIntOrNull() ?: -1
                            xPosition = parser.getAttributeValue(null, "xPosition")
                            yPosition = parser.getAttributeValue(null, "yPosition")
                        }
                        "Companion" -> companion = if (data.endCard == null) 1 else 2
                        "StaticResource" -> if (companion == 1) {
                            endCard(data, ContentType.STATIC_RESOURCE, text(parser))
                        } else {
                            icon?.staticResource = text(parser)
                        }
                        "IFrameResource" -> if (companion == 1) endCard(data, ContentType.IFRAME_RESOURCE, text(parser))
                        "HTMLResource" -> if (companion == 1) endCard(data, ContentType.HTML_RESOURCE, text(parser))
                        "CompanionClickThrough" -> if (companion == 1) data.endCardClickUrl = text(parser)
                        "IconClickThrough" -> icon?.clickThrough = text(parser)
                        "IconClickTracking" -> text(parser)?.let { icon?.clickTrackers?.add(it) }
                        "IconViewTracking" -> text(parser)?.let { icon?.viewTrackers?.add(it) }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    when (parser.name) {
                        "Verification" -> data.verificationResources.add(
                            VerificationResource(vendor, script, verificationParams)
                        )
                        "Icon" -> {
                            // Only the document's first Icon is kept. Clearing icon stops later
                            // StaticResource and IconClick elements from changing it.
                            if (data.icon == null) data.icon = icon
                            icon = null
                        }
                        // A Companion with no resource to show leaves nothing of its own behind.
                        "Companion" -> {
                            if (data.endCard == null) {
                                data.endCardClickUrl = null
                                data.endCardViewUrls.clear()
                            }
                            // Resetting to 0 makes Tracking after the Companion count as video
                            // tracking again.
                            companion = 0
                        }
                    }
                }
                event = parser.next()
            }
        } catch (e: Exception) {
            // On failure nothing from this document is merged and ErrorLogManager is not updated,
            // so wrapperData keeps only what earlier wrappers merged.
            RtbLog.e(logTag) { "Parse VAST failed: ${e.message}" }
            callback.onError(PlayerInfo("Parse VAST failed: ${e.message}"))
            return
        }
        // Merged before the checks below, so a wrapper's trackers are already in wrapperData when
        // its tag URI is fetched.
        mergeWrapper(data)
        // A copy of the error URLs from this and earlier documents, set before the no-ad check so
        // they are in place when an onError below fires.
        ErrorLogManager.errorUrls = ArrayList(wrapperData.errorUrls)
        if (!hasAd) {
            callback.onError(PlayerInfo("VAST has no ad"))
            return
        }
        // Without an InLine element the document counts as a wrapper, and any media files it
        // listed are discarded.
        if (!data.inline) {
            if (tagUri.isNullOrEmpty()) {
                callback.onError(PlayerInfo("VAST wrapper has no VASTAdTagURI"))
                return
            }
            RtbLog.d(logTag) { "Fetch wrapped VAST: $tagUri" }
            // The loader is passed along with the listener; the next document's trackers join
            // wrapperData only if this same loader parses it.
            HttpRequester.fetch(context, tagUri!!, null, false, false, VastParseCallback(this, callback))
            return
        }
        // The file whose width is nearest the screen width is cached first.
        mediaFiles.sortBy { abs(it.width - screenSize.width) }
        if (mediaFiles.isEmpty()) {
            callback.onError(PlayerInfo("VAST has no supported media file"))
            return
        }
        // With a 1080 px wide screen, files 720, 1920 and 1280 px wide are 360, 840 and 200 away,
        // so the order is 1280, 720, 1920. sortBy is stable, so equal distances keep document
        // order.
        wrapperData.addVideoFileUrls(ArrayList(mediaFiles.map { it.url }))
        wrapperData.inline = true
        // The listener receives wrapperData itself, so later parse calls on this loader would
        // change the object it holds.
        callback.onAdParamsReady(wrapperData, null)
    }

    /**
     * Keeps this document's values and adds its trackers to those of the wrappers before it.
     */
    private fun mergeWrapper(data: VastAdData) {
        // Single values from this document replace earlier ones only when present, so the
        // innermost document that sets a value wins. Lists are appended, so wrapper trackers come
        // before inline ones. skipOffset uses -1 for absent, hence the >= 0 test.
        wrapperData.apply {
            adId = data.adId ?: adId
            sequence = data.sequence ?: sequence
            adSystem = data.adSystem ?: adSystem
            adTitle = data.adTitle ?: adTitle
            adDescription = data.adDescription ?: adDescription
            icon = data.icon ?: icon
            endCard = data.endCard ?: endCard
            endCardClickUrl = data.endCardClickUrl ?: endCardClickUrl
            endCardViewUrls.addAll(data.endCardViewUrls)
            if (data.skipOffset >= 0) skipOffset = data.skipOffset
            impressionUrls.addAll(data.impressionUrls)
            errorUrls.addAll(data.errorUrls)
            trackingEvents.addAll(data.trackingEvents)
            creativeViewUrls.addAll(data.creativeViewUrls)
            startUrls.addAll(data.startUrls)
            firstQuartileUrls.addAll(data.firstQuartileUrls)
            midpointUrls.addAll(data.midpointUrls)
            thirdQuartileUrls.addAll(data.thirdQuartileUrls)
            completeUrls.addAll(data.completeUrls)
            pauseUrls.addAll(data.pauseUrls)
            clickUrls.addAll(data.clickUrls)
            addClickTrackingUrls(data.clickTrackingUrls)
            verificationResources.addAll(data.verificationResources)
        }
    }

    /**
     * The first resource of the Companion is its end card.
     */
    private fun endCard(data: VastAdData, type: ContentType, content: String?) {
        // A null resource is skipped, so a later resource in the same Companion can still become
        // the end card; once one is set, the rest are ignored.
        if (data.endCard == null && content != null) data.endCard = ContentItem(type, content)
    }

    /**
     * nextText leaves the parser on the end tag. Empty or blank text becomes null, so the callers'
     * null checks also drop empty elements.
     */
    private fun text(parser: XmlPullParser): String? = parser.nextText()?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * "HH:MM:SS(.mmm)" as whole seconds; -1 when absent or not a time.
     */
    private fun seconds(value: String?): Int {
        // For example, "01:02:03.5" gives 3600 + 120 + 3 = 3723, with the fraction cut off, while
        // "25%" splits into one part and gives -1.
        val parts = value?.trim()?.split(":") ?: return -1
        if (parts.size != 3) return -1
        val h = parts[0].toIntOrNull() ?: return -1
        val m = parts[1].toIntOrNull() ?: return -1
        val s = parts[2].toDoubleOrNull() ?: return -1
        return h * 3600 + m * 60 + s.toInt()
    }

    private class MediaFile(val url: String, val width: Int)

    private companion object {
        /**
         * Matched case-sensitively and with no parameters, so a type such as "video/mp4;
         * codecs=..." is rejected.
         */
        val PLAYABLE_TYPES = setOf("video/mp4", "video/3gpp", "video/webm")
    }
}
