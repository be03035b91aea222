package com.melnoto.sdk

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.melnoto.sdk.callback.HttpRequester

/**
 * A loaded native ad: its assets for the app to lay out, and its trackers. The app calls
 * recordImpression when the ad is shown and performClick when the user taps it.
 */
public class RTBNativeAd internal constructor(
    public val headline: String?,
    public val sponsoredBy: String?,
    public val body: String?,
    public val iconImage: String?,
    public val productImage: String?,
    public val rating: Int?,
    public val ctaText: String?,
    public val clickURL: String,
    public val clickTrackerURLs: List<String>,
    public val impressionTrackerURLs: List<String>,
    private val networkName: String
) {
    public var interactionDelegate: RTBNativeAdInteractionDelegate? = null
    private var impressionRecorded = false

    /** Fires the impression trackers, once per ad. */
    public fun recordImpression(context: Context) {
        if (impressionRecorded) return
        // The flag is set before any tracker request starts, so a failing request still does not
        // allow a second round.
        impressionRecorded = true
        impressionTrackerURLs.forEach { HttpRequester.fetch(context, it, null, true, true, null) }
    }

    /**
     * Fires the click trackers, opens the click URL and reports the click and the pause; the next
     * resume of an activity of the app reports the return from the ad.
     */
    public fun performClick(context: Context) {
        // Unlike impressions, clicks have no guard. Every call fires all click trackers again.
        clickTrackerURLs.forEach { HttpRequester.fetch(context, it, null, true, true, null) }
        (context.applicationContext as? Application)?.onNextActivityResumed {
            // This is registered before the activity starts, so the resume that comes from
            // returning is caught. It is skipped when applicationContext is not an Application.
            interactionDelegate?.nativeAdDidResumeAfterAd(this, networkName)
        }
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context. If no
        // app handles the URL, startActivity throws, and neither event below is reported.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(clickURL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        interactionDelegate?.nativeAdDidRecordClick(this, networkName)
        interactionDelegate?.nativeAdDidPauseForAd(this, networkName)
    }
}
