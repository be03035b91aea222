package com.melnoto.sdk.internal.consent

import android.content.Context
import android.util.Log
import androidx.annotation.RestrictTo
import com.melnoto.sdk.internal.helpers.RTBLogger

/**
 * An object that reads cached consent binary strings and provides access to them.
 *
 * This is implemented according to the TCF v2 specification.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal class RTBTCF2ConsentReader(context: Context) {

    /**
     * All five strings are read once, when the reader is built. Later changes to shared
     * preferences are not seen by this instance, so build a new reader to pick them up.
     */
    private val vendorConsentsBinaryString: String? =
        readBinaryStringFromSharedPrefs(context, IAB_VENDOR_CONSENTS)
    private val vendorLegitimateInterestsBinaryString: String? =
        readBinaryStringFromSharedPrefs(context, IAB_VENDOR_LEGITIMATE_INTERESTS)
    private val purposeConsentsBinaryString: String? =
        readBinaryStringFromSharedPrefs(context, IAB_PURPOSE_CONSENTS)
    private val purposeLegitimateInterestsBinaryString: String? =
        readBinaryStringFromSharedPrefs(context, IAB_PURPOSE_LEGITIMATE_INTERESTS)
    private val specialFeaturesBinaryString: String? =
        readBinaryStringFromSharedPrefs(context, IAB_SPECIAL_FEATURES_OPT_INS)

    /**
     * For a given [vendorId], returns if the user has consented according to the TCF v2 specification.
     */
    fun consentForVendor(vendorId: Int): Boolean {
        // Vendor IDs are 1-based positions in the vendor consents string. A missing string or an
        // out-of-range ID yields false.
        return isIdEnabledInBinaryString(vendorId, vendorConsentsBinaryString, "vendor")
    }

    /**
     * For a given [vendorId], returns if the user has legitimate interest according
     * to the TCF v2 specification.
     */
    fun legitimateInterestForVendor(vendorId: Int): Boolean {
        return isIdEnabledInBinaryString(
            vendorId,
            vendorLegitimateInterestsBinaryString,
            "legitimate interest for vendor"
        )
    }

    /**
     * For a given [purposeId], returns if the user has consented according to the TCF v2 specification.
     */
    fun consentForPurpose(purposeId: Int): Boolean {
        return isIdEnabledInBinaryString(purposeId, purposeConsentsBinaryString, "purpose")
    }

    /**
     * For a given [purposeId], returns if the user has legitimate interest according
     * to the TCF v2 specification.
     */
    fun legitimateInterestForPurpose(purposeId: Int): Boolean {
        return isIdEnabledInBinaryString(
            purposeId,
            purposeLegitimateInterestsBinaryString,
            "legitimate interest for purpose"
        )
    }

    /**
     * For a given [featureId], returns if the user has consented according to the TCF v2 specification.
     */
    fun consentForSpecialFeature(featureId: Int): Boolean {
        // Special feature IDs follow the same 1-based indexing as purposes and vendors.
        return isIdEnabledInBinaryString(featureId, specialFeaturesBinaryString, "special feature")
    }

    /**
     * Checks if a given [binaryString] setting is enabled for a given [id].
     *
     * Each [binaryString] is indexed in a way that each ID of its associated value is found at its
     * index minus one, like so:
     * [id] 1 -> [binaryString][0]
     * [id] 2 -> [binaryString][1]
     * etc..
     *
     * Params:
     * [id] - the ID of the queried value. The name of the value itself is [nameOfCheckedValue].
     *
     * [binaryString] - the stored binary string containing all related values and whether the consent
     * they represent is enabled (1) or disabled (0).
     *
     * [nameOfCheckedValue] - the name of the queried value. Used only for logging purposes.
     */
    private fun isIdEnabledInBinaryString(id: Int, binaryString: String?, nameOfCheckedValue: String): Boolean {
        // Logging is guarded so the message string is only built when verbose output is enabled.
        if (RTBLogger.isLoggable(Log.VERBOSE)) {
            RTBLogger.v(
                RTBTCF2ConsentReader::class.java,
                "Checking consent for $nameOfCheckedValue id: $id"
            )
        }
        // A missing preference key reaches here as null and is treated as "not granted". The check
        // never throws.
        if (binaryString == null) {
            if (RTBLogger.isLoggable(Log.ERROR)) {
                RTBLogger.e(this, "Required binary string is null")
            }
            return false
        }
        // Binary string ids get indexed from 1, so if the index of the requested string is either
        // greater than the length of the binary string or negative, we can assume the setting is disabled.
        return if (id in 1..binaryString.length) {
            // If the string is '1', then the consent value is enabled, otherwise disabled.
            val enabled = binaryString[id - 1] == '1'
            if (RTBLogger.isLoggable(Log.VERBOSE)) {
                val status = if (enabled) "enabled" else "disabled"
                RTBLogger.v(
                    RTBTCF2ConsentReader::class.java,
                    "$nameOfCheckedValue id: $id is $status"
                )
            }
            enabled
        } else {
            if (RTBLogger.isLoggable(Log.ERROR)) {
                RTBLogger.e(
                    RTBTCF2ConsentReader::class.java,
                    "Index:$id not within bounds of the binary string of length:${binaryString.length}"
                )
            }
            false
        }
    }

    /**
     * Reading the stored binary string for the given [key] from shared preferences.
     */
    private fun readBinaryStringFromSharedPrefs(context: Context, key: String): String? {
        // This is the app's default shared preferences file, "<packageName>_preferences", where
        // TCF v2 consent tools store the IABTCF_ keys.
        val binaryString = context.getSharedPreferences("${context.packageName}_preferences",
            Context.MODE_PRIVATE).getString(key, null)
        if (binaryString == null) {
            if (RTBLogger.isLoggable(Log.ERROR)) {
                RTBLogger.e(
                    RTBTCF2ConsentReader::class.java,
                    "Value for $key not found in shared preferences"
                )
            }
        } else {
            if (RTBLogger.isLoggable(Log.VERBOSE)) {
                RTBLogger.v(
                    RTBTCF2ConsentReader::class.java,
                    "Found binary string for key $key:\n$binaryString"
                )
            }
        }
        return binaryString
    }

    /**
     * These key names come from the IAB TCF v2 in-app storage spec. Changing them would make every
     * lookup return null.
     */
    companion object {

        private const val IAB_VENDOR_CONSENTS = "IABTCF_VendorConsents"
        private const val IAB_VENDOR_LEGITIMATE_INTERESTS = "IABTCF_VendorLegitimateInterests"
        private const val IAB_PURPOSE_LEGITIMATE_INTERESTS = "IABTCF_PurposeLegitimateInterests"
        private const val IAB_PURPOSE_CONSENTS = "IABTCF_PurposeConsents"
        private const val IAB_SPECIAL_FEATURES_OPT_INS = "IABTCF_SpecialFeaturesOptIns"
    }
}
