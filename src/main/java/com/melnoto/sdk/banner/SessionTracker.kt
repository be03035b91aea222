package com.melnoto.sdk.banner

import android.view.View
import com.iab.omid.library.addapptr.adsession.AdSession
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.vast.VerificationResource

/**
 * The measurement (Open Measurement) session of a playing video and its media events. A session
 * exists only when one was created for the ad's verification resources.
 */
internal class SessionTracker {
    /**
     * The tag is built lazily from the lambda.
     */
    val tag = LogTag { "VideoSession" }
    var adSession: AdSession? = null
    private var view: View? = null

    fun start(view: View?, resources: List<VerificationResource>?) {
        // The view is stored even when no measurement session exists.
        this.view = view
        RtbLog.d(tag) { "Measured by: ${resources?.mapNotNull { it.vendorKey } ?: emptyList<String>()}" }
        // With no session, the view is not registered and the call does nothing.
        adSession?.registerAdView(view)
    }

    fun begin() {
        // Does nothing until adSession is set.
        adSession?.start()
    }

    /**
     * This overload only logs and sends no event to the session.
     */
    fun start(duration: Float) {
        RtbLog.d(tag) { "Media start, duration $duration" }
    }

    fun firstQuartile() {
        RtbLog.d(tag) { "Media first quartile" }
    }

    fun midpoint() {
        RtbLog.d(tag) { "Media midpoint" }
    }

    fun thirdQuartile() {
        RtbLog.d(tag) { "Media third quartile" }
    }
}
