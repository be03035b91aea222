package com.melnoto.sdk.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.melnoto.sdk.banner.AdData

/**
 * The base of the activity that shows a rewarded VAST ad.
 */
open class AdContext : Activity() {

    companion object {
        const val BROADCAST_ID = "rtbsdk_rewarded_broadcastId"

        /**
         * The ad to show next, set by RTBRewardedVideoAd.show.
         */
        var currentAdData: AdData? = null

        fun intentFor(context: Context): Intent =
            Intent().setClassName(context, "com.melnoto.sdk.internal.vast.rewarded.activity.VastRewardedActivity")
    }
}
