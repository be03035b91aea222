/*
 * Exposes device and OS properties for request building. Most getters read Build, Locale or system
 * properties on every access, while screen size is measured once in init from an Activity and then
 * cached. Until init runs, deviceWidth and deviceHeight return null.
 */
package com.melnoto.sdk.internal.datamodel.requestmodels.helpers

import android.app.Activity
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowInsets
import androidx.annotation.RestrictTo
import com.melnoto.sdk.internal.consent.RTBConsentHelper
import com.melnoto.sdk.internal.datamodel.requestmodels.RTBLimitAdTrackingStatus
import java.util.Locale

/**
 * Internal helper class used to get properties.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal object RTBDeviceHelper {

    private var screenWidth: Int? = null
    private var screenHeight: Int? = null

    val OS: String
        get() {
            return "Android"
        }
    val osVersion: String
        get() {
            // Reports the numeric API level as text, e.g. "33" rather than a release name.
            return Build.VERSION.SDK_INT.toString()
        }
    val deviceModel: String?
        get() {
            return Build.MODEL
        }
    val language: String
        get() {
            return Locale.getDefault().language
        }
    val deviceHardwareVersion: String
        get() {
            return Build.HARDWARE
        }

    val deviceWidth: Int?
        get() {
            return screenWidth
        }

    val deviceHeight: Int?
        get() = screenHeight

    /**
     * This is null when the runtime has no http.agent property set.
     */
    val userAgent: String?
        get() = System.getProperty("http.agent")
    val deviceType: Int
        get() {
            return 1
        }
    val deviceMake: String
        get() {
            return Build.BRAND
        }

    /**
     * Maps the consent helper's boolean to the enum, so callers encode 1 for limited and 0
     * otherwise.
     */
    val isLimitAdTracking: RTBLimitAdTrackingStatus
        get() {
            // returned as numerical enum values instead of Boolean values
            return if (RTBConsentHelper.isLimitAdTracking)
                RTBLimitAdTrackingStatus.LIMITED
            else RTBLimitAdTrackingStatus.NOT_LIMITED
        }

    fun init(activity: Activity) {
        // Because this value needs access to the activity, it has to be hard-declared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later, the current window bounds include the navigation bar and
            // display cutout. Subtracting their insets on each side gives the usable size, e.g.
            // bounds of 1080x2400 with an 80 top and 126 bottom inset give 1080x2194.
            val metrics = activity.windowManager.currentWindowMetrics

            val insets =
                metrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout())
            val insetsWidth = insets.right + insets.left
            val insetsHeight = insets.top + insets.bottom

            screenWidth = metrics.bounds.width() - insetsWidth
            screenHeight = metrics.bounds.height() - insetsHeight

        } else {
            // Older versions fill the metrics from the default display and subtract no insets.
            val metrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(metrics)
            screenWidth = metrics.widthPixels
            screenHeight = metrics.heightPixels
        }
    }
}
