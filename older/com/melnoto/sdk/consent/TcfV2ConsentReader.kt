/*
 * Snapshots five IAB TCF v2 bit strings from shared preferences when constructed, then answers
 * per-ID consent questions against them. GdprConsent builds a new reader on each loadConsent call
 * and combines several hasConsent results. The fields are read only once, so a fresh reader is
 * needed to see later preference changes.
 */
package com.melnoto.sdk.consent

import android.content.Context
import android.util.Log
import com.melnoto.sdk.util.Logger
import com.melnoto.sdk.util.Taggable

internal class TcfV2ConsentReader(context: Context) : Taggable {
    override val tag get() = "RTBTCF2ConsentReader"

    /**
     * Each field is read once during construction and is null when its key is absent.
     */
    val vendorConsents: String? = readPreference(context, "IABTCF_VendorConsents")
    val vendorLegitimateInterests: String? =
        readPreference(context, "IABTCF_VendorLegitimateInterests")
    val purposeConsents: String? = readPreference(context, "IABTCF_PurposeConsents")
    val purposeLegitimateInterests: String? =
        readPreference(context, "IABTCF_PurposeLegitimateInterests")
    val specialFeaturesOptIns: String? = readPreference(context, "IABTCF_SpecialFeaturesOptIns")

    /**
     * Reads from the file named after the package plus "_preferences", the same file ConsentHelper
     * listens to. Returns null when the key is missing and logs that at error level.
     */
    fun readPreference(context: Context, key: String): String? {
        val prefs =
            context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        val preference = prefs.getString(key, null)
        if (preference == null) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.printChunked(
                    Log.ERROR,
                    this tagMessage "Value for $key not found in shared preferences"
                )
            }
        } else {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.printChunked(
                    Log.VERBOSE,
                    this tagMessage "Found binary string for key $key:\n$preference"
                )
            }
        }
        return preference
    }

    /**
     * IDs are 1-based positions in the string. A null string or an ID outside 1..length yields
     * false rather than throwing.
     */
    fun hasConsent(id: Int, binaryString: String?, type: String): Boolean {
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.printChunked(
                Log.VERBOSE,
                this tagMessage "Checking consent for $type id: $id"
            )
        }
        return if (binaryString == null) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.printChunked(
                    Log.ERROR,
                    this tagMessage "Required binary string is null"
                )
            }
            false
        } else if (id < 1 || id > binaryString.length) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.printChunked(
                    Log.ERROR,
                    this tagMessage "Index:$id not within bounds of the binary string of length:${binaryString.length}"
                )
            }
            false
        } else {
            // For example, id 7 against "1101001" reads index 6, which is '1', so consent is
            // granted. Any character other than '1' counts as no consent.
            val result = binaryString[id - 1] == '1'
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.printChunked(
                    Log.VERBOSE,
                    this tagMessage "$type id: $id is ${if (result) "enabled" else "disabled"}"
                )
            }
            result
        }
    }
}
