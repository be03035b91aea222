package com.melnoto.sdk.consent

import android.content.Context
import android.util.Log
import com.melnoto.sdk.util.Logger
import com.melnoto.sdk.util.Taggable

internal class GdprConsent : Taggable {
    override val tag get() = "RTBGDPRConsentImplementation"

    companion object {
        const val PREFS_VALUE_IAB_TCF = "IABTCF_TCString"
        const val PREFS_VALUE_IAB_US = "IABUSPrivacy_String"

        // Consent determined by this implementation, based on the consent strings
        internal var adConsent: Boolean? = null
        internal var locationConsent: Boolean? = null
    }

    // Current IAB consent string
    internal var consentString: String? = null
        private set

    /**
     * Rereads preferences and recomputes both consent flags; with no TCF string, both flags return
     * to null, which callers treat as undecided.
     */
    internal fun loadConsent(context: Context) {
        // Check for a candidate consent string to determine whether a CMP has been called
        val prefs =
            context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        // This is assumed to be the newest version of the IAB consent string
        val consentString2 = prefs.getString(PREFS_VALUE_IAB_TCF, null)
        val rawConsentString: String?
        val version: Int
        if (consentString2 != null) {
            rawConsentString = consentString2
            // Only the TCF v2 key is read, so a v1 string is never parsed and always leads to the
            // else branch.
            version = 2
            // Great, we found v2 consent string
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.printChunked(Log.VERBOSE, this tagMessage "Found consent string v2")
            }
        } else {
            // There is no value at all present in SharedPreferences
            // Initialize the consent to null
            rawConsentString = null
            version = 1
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.printChunked(Log.VERBOSE, this tagMessage "No consent string found")
            }
        }
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.printChunked(
                Log.VERBOSE,
                this tagMessage "Reading consent string from shared preferences: $rawConsentString"
            )
        }

        // Stored before parsing, so the raw string is available even if none of the consents parse
        // as granted.
        consentString = rawConsentString

        // If version 2 found, parse the consent string for consent to advertising ID
        if (version == 2) {
            // Parse the consent string for our consents
            // Needs check to confirm consent for Vendor with ID 377
            // Needs check to confirm consent for Purpose 1
            // Needs check to confirm consent for Purpose 7 or Legitimate Interest to both Vendor ID 377 and Purpose 7
            // Needs check to confirm consent for Purpose 10 or Legitimate Interest to both Vendor ID 377 and Purpose 10
            val reader = TcfV2ConsentReader(context)
            // Requires vendor 377 consent and purpose 1 consent, and for each of purposes 7 and 10
            // either purpose consent or legitimate interest for both the vendor and that purpose.
            // Example: purposes 1 and 10 consented, 7 not, but LI for vendor 377 and purpose 7 set
            // gives true.
            adConsent = (reader.hasConsent(377, reader.vendorConsents, "vendor")
                    && reader.hasConsent(1, reader.purposeConsents, "purpose")
                    && (reader.hasConsent(7, reader.purposeConsents, "purpose")
                    || (reader.hasConsent(
                377,
                reader.vendorLegitimateInterests,
                "legitimate interest for vendor"
            ) && reader.hasConsent(
                7,
                reader.purposeLegitimateInterests,
                "legitimate interest for purpose"
            )))
                    && (reader.hasConsent(10, reader.purposeConsents, "purpose")
                    || (reader.hasConsent(
                377,
                reader.vendorLegitimateInterests,
                "legitimate interest for vendor"
            ) && reader.hasConsent(
                10,
                reader.purposeLegitimateInterests,
                "legitimate interest for purpose"
            ))))

            // Needs check to confirm consent for Special Feature 1
            locationConsent = (adConsent!! && reader.hasConsent(
                1,
                reader.specialFeaturesOptIns,
                "special feature"
            ))
        } else {
            adConsent = null
            locationConsent = null
        }
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.printChunked(
                Log.VERBOSE,
                this tagMessage "Parsed ExampleVendor consent for advertising ID: $adConsent"
            )
        }
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.printChunked(
                Log.VERBOSE,
                this tagMessage "Parsed ExampleVendor consent for location: $locationConsent"
            )
        }
    }
}
