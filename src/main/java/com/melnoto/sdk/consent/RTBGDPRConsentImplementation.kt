/*
 * Derives advertising-ID and location consent from TCF 2 values the consent platform writes to the
 * "<package>_preferences" file. readConsentFromPreferences stores the TC string and, when one
 * exists, reads the bit strings through a fresh RTBTCF2ConsentReader. It then evaluates a chain of
 * checks in which each step needs the previous one. Results go to companion fields, so every
 * instance shares them, and RTBConsentHelper.consentedAdvertisingId reads advertisingIdConsent
 * from there.
 */
package com.melnoto.sdk.consent

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.melnoto.sdk.internal.consent.RTBGDPRConsentImplementation.ConsentStringVersion as ConsentVersion
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog

class RTBGDPRConsentImplementation: LogTag {
    companion object {
        /**
         * Null means no TCF string was found; true or false is set only after a TCF 2 parse.
         */
        var advertisingIdConsent: Boolean? = null
        var locationConsent: Boolean? = null
    }

    var consentString: String? = null

    fun readConsentFromPreferences(context: Context) {
        var consentVersion = ConsentVersion.CONSENT_VERSION_UNKNOWN
        val sharedPrefs: SharedPreferences =
            context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

        val consentStringV2: String? = sharedPrefs.getString(RTBTCF2ConsentReader.TCF_CONSENT_STRING_KEY, null)
        // Only presence is tested; any non-null value, even an empty one, selects the TCF 2 branch
        // without parsing the string itself.
        if (consentStringV2 != null) {
            consentVersion = ConsentVersion.CONSENT_VERSION_2
            if (RtbLog.isLoggable(Log.VERBOSE)){
                RtbLog.logLong(Log.VERBOSE, "RTBGDPRConsentImplementation: Found consent string v2")
            }
        } else {
            if (RtbLog.isLoggable(Log.VERBOSE)) {
                RtbLog.logLong(Log.VERBOSE, "RTBGDPRConsentImplementation: No consent string found")
            }
        }

        if (RtbLog.isLoggable(Log.VERBOSE)){
            RtbLog.logLong(Log.VERBOSE, "RTBGDPRConsentImplementation: Reading consent string from shared preferences: $consentStringV2")
        }

        consentString = consentStringV2

        when (consentVersion) {
            // With no TCF string both consents reset to null, which consentedAdvertisingId
            // treats as allowed.
            ConsentVersion.CONSENT_VERSION_UNKNOWN -> {
                advertisingIdConsent = null
                locationConsent = null
            }
            ConsentVersion.CONSENT_VERSION_2 -> {
                // The reader snapshots all bit strings once here, so every check below sees the
                // same values.
                val rtbtcf2ConsentReader = RTBTCF2ConsentReader(context)
                // 377: vendor id checked in the vendor consent strings
                val vendorConsented: Boolean =
                    rtbtcf2ConsentReader.isConsentGranted(377, rtbtcf2ConsentReader.vendorConsents, "vendor")
                // Storage access needs both the vendor bit and purpose 1; a missing purpose string
                // yields false.
                val consentedDataStorageAccess: Boolean = vendorConsented &&
                    rtbtcf2ConsentReader.isConsentGranted(
                        1, rtbtcf2ConsentReader.purposeConsents, "purpose")
                // Advertising use needs purpose 7 consent, or legitimate interest for both the
                // vendor and purpose 7.
                val consentedDataUsageForAdvertising: Boolean = if (consentedDataStorageAccess) {
                    rtbtcf2ConsentReader.isConsentGranted(
                        7, rtbtcf2ConsentReader.purposeConsents, "purpose") ||
                        (rtbtcf2ConsentReader.isConsentGranted(377, rtbtcf2ConsentReader.vendorLegitimateInterests, "legitimate interest for vendor") &&
                        rtbtcf2ConsentReader.isConsentGranted(
                            7, rtbtcf2ConsentReader.purposeLegitimateInterests, "legitimate interest for purpose"))
                } else {
                    false
                }
                // Same pattern as above for purpose 10, and only evaluated when advertising use
                // already passed.
                val consentedDataUsageForAnalytics: Boolean = consentedDataUsageForAdvertising && (
                    rtbtcf2ConsentReader.isConsentGranted(
                        10, rtbtcf2ConsentReader.purposeConsents, "purpose") ||
                    (rtbtcf2ConsentReader.isConsentGranted(
                        377, rtbtcf2ConsentReader.vendorLegitimateInterests, "legitimate interest for vendor") &&
                        rtbtcf2ConsentReader.isConsentGranted(
                        10, rtbtcf2ConsentReader.purposeLegitimateInterests, "legitimate interest for purpose")))
                // Example: vendor bit 377 set and purpose consents "1000001001" (bits 1, 7 and 10
                // set) give true; clearing bit 10 makes it false.
                val advertisingIdConsented: Boolean =
                    vendorConsented && consentedDataUsageForAdvertising && consentedDataUsageForAnalytics
                advertisingIdConsent = advertisingIdConsented
                // Location also needs special feature 1, so it can be true only when
                // advertisingIdConsent is true.
                val consentedAccurateGeolocation: Boolean = advertisingIdConsented &&
                        rtbtcf2ConsentReader.isConsentGranted(
                            1, rtbtcf2ConsentReader.specialFeaturesOptIns, "special feature")
                locationConsent = vendorConsented && consentedAccurateGeolocation
            }
        }

        if (RtbLog.isLoggable(Log.VERBOSE)){
            RtbLog.logLong(Log.VERBOSE, "RTBGDPRConsentImplementation: Parsed Acmead consent for advertising ID: $advertisingIdConsent")
        }
        if (RtbLog.isLoggable(Log.VERBOSE)){
            RtbLog.logLong(Log.VERBOSE, "RTBGDPRConsentImplementation: Parsed Acmead consent for location: $locationConsent")
        }
    }

    override fun getTag(): String {
        return "RTBGDPRConsentImplementation"
    }
}
