package com.melnoto.sdk.macro

import android.text.TextUtils
import com.melnoto.sdk.RTBSDKManager
import com.melnoto.sdk.consent.RTBConsentHelper
import com.melnoto.sdk.factory.StringUtils
import com.melnoto.sdk.location.LocationProvider
import java.util.Locale

/**
 * Class that replace URL macros with corresponding values.
 */
internal class UrlMacros {

    /**
     * Computed once per instance; with version 1.0 the value is "mediationhub/1.0
     * sampleads_rtbsdk/1.0" before percent-encoding.
     */
    val sdkUserAgent: String = run {
        val sdkVersion = RTBSDKManager.sdkVersion
        // Locale.ENGLISH keeps the output independent of the device locale.
        val userAgent = String.format(
            Locale.ENGLISH,
            "%s/%s %s/%s",
            "mediationhub",
            sdkVersion,
            "sampleads_rtbsdk",
            sdkVersion
        )

        // This encoded string is what replaces [CLIENTUA].
        StringUtils.toPercentEncodedAscii(userAgent)
    }

    /**
     * Replace all known macros embedded into url.</br>
     * [IFA]; [IFATYPE]</br>
     * [CLIENTUA]; [DEVICEUA] - we use http.agent system property as device UA.</br>
     * [SERVERSIDE] - value is always "0"</br>
     * [LATLONG] - returns -1 when no location is known, otherwise latitude and longitude with 2 decimal places.</br>
     *
     */
    fun resolve(url: String) = replaceMacros(url)

    fun replaceMacros(url: String): String {
        var url = url
        // Read once. The consented ID may be null or empty.
        val advertisingId = RTBConsentHelper.consentedAdvertisingId
        // Limit-ad-tracking takes priority over any stored ID: it yields "-2", a missing or empty
        // ID yields "-1", and otherwise the ID is used.
        val ifa = if (RTBConsentHelper.isLimitAdTrackingEnabled) "-2" else if (TextUtils.isEmpty(advertisingId)) "-1" else advertisingId!! // "-2", the advertising id or "-1"
        // Replacement is literal text, not a regular expression, so the brackets need no escaping.
        url = url.replace("[IFA]", ifa)
        // IFATYPE follows the same limit-ad-tracking rule as IFA, but stays "aaid" even when no ID
        // is known.
        val ifaTypeKey = if (RTBConsentHelper.isLimitAdTrackingEnabled) "-2" else "aaid" // "aaid" or "-2"
        url = url.replace("[IFATYPE]", ifaTypeKey)
        url = url.replace("[CLIENTUA]", sdkUserAgent)
        // Throws if the http.agent system property is unset.
        url = url.replace("[DEVICEUA]", System.getProperty("http.agent")!!)
        url = url.replace("[SERVERSIDE]", "0")
        // Any known location, including 0,0, yields coordinates. Only a null location gives "-1".
        val latLong = if (LocationProvider.lastLocation != null) {
            // Coordinates are converted to Float and formatted with Locale.ENGLISH, so the decimal
            // separator is a dot, for example "52.52,13.40".
            String.format(
                Locale.ENGLISH,
                "%.2f,%.2f",
                LocationProvider.lastLocation?.latitude?.toFloat(),
                LocationProvider.lastLocation?.longitude?.toFloat()
            )
        } else {
            "-1"
        }
        // Each macro is replaced at every occurrence; a URL without a given macro is left
        // unchanged by that step.
        url = url.replace("[LATLONG]", latLong)
        return url
    }
}
