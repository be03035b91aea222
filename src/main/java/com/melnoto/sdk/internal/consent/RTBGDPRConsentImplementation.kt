/*
 * Reads the IAB TCF string from the app's default shared preferences and turns it into two cached
 * answers: whether vendor consent covers advertising ID use and whether it covers location use.
 * The reconfigure method reads the string and marks it as version 2 whenever one is present. It
 * then derives both answers through RTBTCF2ConsentReader. The getters treat an unknown answer as
 * consent. The cached answers live in the companion object, so every instance shares them, and the
 * last reconfigure on any instance wins. RTBConsentHelper calls reconfigure at init and again
 * whenever the TC string key changes.
 */
package com.melnoto.sdk.internal.consent

import android.content.Context
import android.util.Log

import androidx.annotation.RestrictTo

import com.melnoto.sdk.internal.helpers.RTBLogger

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal class RTBGDPRConsentImplementation {

    enum class ConsentStringVersion {
        CONSENT_VERSION_UNKNOWN,
        CONSENT_VERSION_2
    }

    companion object {
        const val IAB_TC_STRING_KEY = "IABTCF_TCString"
        private const val ADDAPPTR_VENDOR_ID = 377
        // Caches for AddApptr vendor consent data
        private var addApptrHasConsentForAdId: Boolean? = null
        private var addApptrHasConsentForLocation: Boolean? = null
    }

    var consentString: String? = null
        private set
    private var consentStringVersion: ConsentStringVersion? = null

    fun reconfigure(context: Context) {
        readConsentStringFromSharedPreferences(context)
    }

    /**
     * Null means no version 2 string has been parsed. For example, before the first reconfigure or
     * after the key is removed, both getters return true.
     */
    fun getAddApptrHasConsentForAdId() = addApptrHasConsentForAdId ?: true
    fun getAddApptrHasConsentForLocation() = addApptrHasConsentForLocation ?: true

    private fun readConsentStringFromSharedPreferences(context: Context) {
        // Starts as unknown, so a missing key leaves the version unknown, and the next step clears
        // both cached answers.
        var stringVersion = ConsentStringVersion.CONSENT_VERSION_UNKNOWN
        this.consentString = context
            .getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
            .getString(IAB_TC_STRING_KEY, null)

        // Any non-null value counts as version 2. The string's content is not checked here.
        if (consentString != null) {
            stringVersion = ConsentStringVersion.CONSENT_VERSION_2
            if (RTBLogger.isLoggable(Log.VERBOSE))
                RTBLogger.v(this, "Found consent string v2")
        } else {
            if (RTBLogger.isLoggable(Log.VERBOSE))
                RTBLogger.v(this, "No consent string found")
        }

        if (RTBLogger.isLoggable(Log.VERBOSE))
            RTBLogger.v(this, "Reading consent string from shared preferences: $consentString")

        consentStringVersion = stringVersion
        // The version must be stored before this call, because the call branches on it.
        initializeHasConsentForAddApptr(context)
    }

    private fun initializeHasConsentForAddApptr(context: Context) {
        // Kotlin's && binds tighter than ||, so each of the purpose 7 and purpose 10 terms reads
        // as consent || (vendor interest && purpose interest). For example, vendor consent,
        // purpose 1 consent, purpose 7 met only through both legitimate interests and purpose 10
        // consent give true for the advertising ID. Location then depends on special feature 1.
        if (consentStringVersion == ConsentStringVersion.CONSENT_VERSION_2) {
            val consentReader = RTBTCF2ConsentReader(context)

            // AddApptr is a vendor in the IAB TCF v2 consent.
            // AddApptr user profiling and ad personalization etc.
            // will be requested only if user consents to those operations:
            addApptrHasConsentForAdId = consentReader.consentForVendor(ADDAPPTR_VENDOR_ID) &&
                // Purpose 1 requires opt-in consent:
                consentReader.consentForPurpose(1) &&
                // Purpose 7 requires opt-in consent or legitimate interest.
                (consentReader.consentForPurpose(7) || consentReader.legitimateInterestForVendor(ADDAPPTR_VENDOR_ID) && consentReader.legitimateInterestForPurpose(7)) &&
                // Purpose 10 requires opt-in consent or legitimate interest:
                (consentReader.consentForPurpose(10) || consentReader.legitimateInterestForVendor(ADDAPPTR_VENDOR_ID) && consentReader.legitimateInterestForPurpose(10))
            // Location additionally requires special feature 1 (precise geolocation).
            addApptrHasConsentForLocation = addApptrHasConsentForAdId!! && consentReader.consentForSpecialFeature(1)
        } else {
            // No TCF v2 consent string - consent is unknown.
            addApptrHasConsentForAdId = null
            // Clearing both answers makes the getters fall back to granted until a string appears
            // again.
            addApptrHasConsentForLocation = null
        }

        // Logs true, false or null, so an unknown state shows up as null.
        if (RTBLogger.isLoggable(Log.VERBOSE)) {
            RTBLogger.v(this, "Parsed AddApptr consent for advertising ID: $addApptrHasConsentForAdId")
            RTBLogger.v(this, "Parsed AddApptr consent for location: $addApptrHasConsentForLocation")
        }
    }
}
