// Stand-in for the IAB Open Measurement SDK's ad session classes, which cannot be had here: only the
// members the SDK calls. A session records its view, obstructions and events; it measures nothing.
package com.iab.omid.library.addapptr.adsession

import android.view.View
import android.webkit.WebView

class Partner private constructor(val name: String, val version: String) {
    companion object {
        @JvmStatic
        fun createPartner(name: String, version: String): Partner {
            require(name.isNotBlank() && version.isNotBlank()) { "Partner name and version are required" }
            return Partner(name, version)
        }
    }
}

enum class CreativeType { HTML_DISPLAY, NATIVE_DISPLAY, VIDEO, AUDIO }

enum class ImpressionType { BEGIN_TO_RENDER, ONE_PIXEL, VIEWABLE }

enum class Owner { NATIVE, JAVASCRIPT, NONE }

enum class FriendlyObstructionPurpose { VIDEO_CONTROLS, CLOSE_AD, NOT_VISIBLE, OTHER }

class AdSessionContext private constructor(val partner: Partner, val webView: WebView) {
    companion object {
        /**
         * This stub drops the content URL and reference data, which the real context keeps.
         */
        @JvmStatic
        fun createHtmlAdSessionContext(partner: Partner?, webView: WebView?, contentUrl: String?, customReferenceData: String?): AdSessionContext =
            AdSessionContext(requireNotNull(partner) { "Partner is null" }, requireNotNull(webView) { "WebView is null" })
    }
}

class AdSessionConfiguration private constructor(val creativeType: CreativeType, val impressionOwner: Owner) {
    companion object {
        /**
         * This stub drops the impression type, media-events owner and isolation flag, which the
         * real configuration keeps.
         */
        @JvmStatic
        fun createAdSessionConfiguration(creativeType: CreativeType, impressionType: ImpressionType, impressionOwner: Owner, mediaEventsOwner: Owner, isolateVerificationScripts: Boolean): AdSessionConfiguration =
            AdSessionConfiguration(creativeType, impressionOwner)
    }
}

class AdSession private constructor(val configuration: AdSessionConfiguration, val context: AdSessionContext) {
    var adView: View? = null
        private set
    val friendlyObstructions = mutableListOf<View>()
    var started = false
        private set
    var finished = false
        private set

    fun registerAdView(view: View?) {
        adView = view
    }

    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose?, detailedReason: String?) {
        friendlyObstructions.add(view)
    }

    fun start() {
        started = true
    }

    fun finish() {
        finished = true
    }

    companion object {
        @JvmStatic
        fun createAdSession(configuration: AdSessionConfiguration, context: AdSessionContext): AdSession = AdSession(configuration, context)
    }
}

/** The load and impression events of a started session; each is reported once. */
class AdEvents private constructor(private val session: AdSession) {
    var loadedReported = false
        private set
    var impressionReported = false
        private set

    fun loaded() {
        check(session.started && !loadedReported) { "Session not started or loaded already reported" }
        loadedReported = true
    }

    fun impressionOccurred() {
        check(session.started && !session.finished && !impressionReported) { "Impression cannot be reported" }
        impressionReported = true
    }

    companion object {
        @JvmStatic
        fun createAdEvents(session: AdSession?): AdEvents = AdEvents(requireNotNull(session) { "AdSession is null" })
    }
}
