/*
 * Performs the SDK's one-time startup from a Context. It prunes the file cache, then sets up
 * consent, location access, app name and version, MRAID viewport settings, the Open Measurement
 * script and the JS evaluator, in that order. The method is synchronized and the flag is set
 * before any work, so concurrent or repeated calls return at once. Each step therefore runs at
 * most once per process, even if a later step throws.
 */
package com.melnoto.sdk.logging

import android.content.Context
import android.location.LocationManager
import android.util.Log
import com.melnoto.sdk.cache.FileCache
import com.melnoto.sdk.consent.RTBConsentHelper
import com.melnoto.sdk.device.AppInfo
import com.melnoto.sdk.device.GeoHelper
import com.melnoto.sdk.m0.JsEvaluator
import com.melnoto.sdk.mraid.MraidSettings
import com.melnoto.sdk.mraid.ViewportSetup
import com.melnoto.sdk.JsEvaluatorHolder
import java.lang.ref.WeakReference

object SdkInitializer {
    var initialized = false

    @Synchronized
    fun initialize(context: Context) {
        if (initialized) return
        initialized = true
        // Only plain files are examined. Those older than 32 hours by last-modified time, or of
        // zero length, are deleted, and the rest are counted. Example: a file last touched 33
        // hours ago is 118,800,000 ms old, past the 115,200,000 ms limit, so it is deleted. If
        // there is no cache directory, this block is skipped.
        FileCache.cacheDir(context)?.let { cache ->
            val files = cache.listFiles() ?: emptyArray()
            var count = 0
            for (file in files) {
                if (!file.isDirectory) {
                    // cached files are kept for 32 hours
                    if (file.lastModified() + 115200000L < System.currentTimeMillis()
                        || file.length() == 0L
                    ) {
                        file.delete()
                        if (RtbLog.isLoggable(Log.DEBUG)) {
                            RtbLog.logLong(
                                Log.DEBUG,
                                RtbLog.formatTag(FileCache.logTag, "Deleted cached file: " + file.absolutePath)
                            )
                        }
                    } else {
                        count++
                    }
                }
            }

            if (RtbLog.isLoggable(Log.DEBUG)) {
                RtbLog.logLong(
                    Log.DEBUG,
                    RtbLog.formatTag(FileCache.logTag, "In cache $count file(s)")
                )
            }
            if (RtbLog.isLoggable(Log.DEBUG)) {
                RtbLog.logLong(
                    Log.DEBUG,
                    RtbLog.formatTag(FileCache.logTag, "Cache time: 32 hours")
                )
            }
        }
        RTBConsentHelper.initialize(context)

        GeoHelper.applicationContext = WeakReference(context.applicationContext)
        GeoHelper.locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        val applicationInfo = context.packageManager
            .getApplicationInfo(context.applicationContext.packageName, 0)
        AppInfo.setAppName(
            context.applicationContext.packageManager.getApplicationLabel(applicationInfo)
                .toString()
        )
        AppInfo.setVersionName(
            context.applicationContext.packageManager
                .getPackageInfo(context.applicationContext.packageName, 0).versionName
        )

        if (MraidSettings.viewportSetup == null) {
            MraidSettings.viewportSetup = ViewportSetup(context)
        }
        // ready is raised only after viewportSetup exists, and a viewport set up earlier is kept.
        MraidSettings.ready = true

        OmidHelper.loadOmidScript(context)

        JsEvaluatorHolder.jsEvaluator = JsEvaluator(context)
    }
}
