/*
 * Handles a tap on the video of an AdContext. It reads the click URLs from the activity's VAST
 * data, fires every click tracker with fresh macros, sends CLICK through the activity's
 * broadcaster, then opens the first click URL in whichever app handles it.
 */
package com.melnoto.sdk.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import com.melnoto.sdk.helpers.TrackingFirer
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.macro.VastMacros
import com.melnoto.sdk.rewarded.TrackingEvent

/**
 * A tap on the video: the click trackers fire, the click is sent and the click-through opens.
 */
class ClickListener(private val activity: AdContext) : View.OnClickListener {
    private val tag = LogTag { "ClickListener" }

    override fun onClick(view: View?) {
        val data = activity.adData?.vastAdData ?: return
        // No ad data or no click URL means no trackers and no CLICK either.
        val url = data.clickUrls.firstOrNull() ?: return
        for (tracker in data.clickTrackingUrls) {
            TrackingFirer.fireTrackingUrl(activity, tracker, VastMacros(), true)
        }
        activity.rewardedBroadcaster?.send(TrackingEvent.CLICK)
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            RtbLog.e(tag) { "No activity for $url" }
        }
    }
}
