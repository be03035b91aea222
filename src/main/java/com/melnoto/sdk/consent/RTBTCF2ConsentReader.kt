/*
 * Reads the five TCF bit-string preferences once at construction and answers per-id consent checks
 * against them. Each string is indexed by a 1-based id, and the character '1' means granted. A
 * missing string or an id outside the string is reported as not granted and logged at error level,
 * so callers can treat false as the single "no consent" result.
 */
package com.melnoto.sdk.consent

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog

/**
 * RTB consent helper responsible for obtaining TCF 2.0 consent information.
 */
class RTBTCF2ConsentReader(context: Context): LogTag {

  /**
   * Read once in the constructor; later preference changes are seen only by a newly built reader.
   */
  val vendorConsents: String? = readPreference(context, VENDOR_CONSENTS_KEY)
  val vendorLegitimateInterests: String? = readPreference(context, VENDOR_LEGITIMATE_INTERESTS_KEY)
  val purposeConsents: String? = readPreference(context, PURPOSE_CONSENTS_KEY)
  val purposeLegitimateInterests: String? = readPreference(context, PURPOSE_LEGITIMATE_INTERESTS_KEY)
  val specialFeaturesOptIns: String? = readPreference(context, SPECIAL_FEATURES_OPT_INS_KEY)

  @Suppress("SameParameterValue")
  fun isConsentGranted(id: Int, binaryString: String?, checkedName: String): Boolean {
    if (RtbLog.isLoggable(Log.VERBOSE)){
      RtbLog.logLong(Log.VERBOSE, "RTBTCF2ConsentReader: Checking consent for $checkedName id: $id")
    }
    return if (binaryString == null){
      if (RtbLog.isLoggable(Log.ERROR)){
        RtbLog.logLong(Log.ERROR, "RTBTCF2ConsentReader: Required binary string is null")
      }
      false
    } else {
      // Example: id 377 against a 300-character string fails this check and returns false, as does
      // id 0.
      if (id < 1 || id > binaryString.length){
        if (RtbLog.isLoggable(Log.ERROR)){
          RtbLog.logLong(Log.ERROR, "RTBTCF2ConsentReader: Index:$id not within bounds of the binary string of length:${binaryString.length}")
        }
        false
      } else {
        // Id 1 maps to index 0; any character other than '1', such as '0' or a space, counts as
        // denied.
        val consented: Boolean = binaryString[id-1] == '1'
        if (RtbLog.isLoggable(Log.VERBOSE)){
          RtbLog.logLong(Log.VERBOSE, "RTBTCF2ConsentReader: $checkedName id: $id is ${if(consented) "enabled" else "disabled"}")
        }
        consented
      }
    }
  }


  /**
   * Uses the same "<package>_preferences" file as the other consent classes, so all of them see
   * the values the consent platform stored.
   */
  private fun readPreference(context: Context, key: String): String? {
    val sharedPrefs: SharedPreferences =
      context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    val binaryString: String? = sharedPrefs.getString(key, null)
    if (binaryString == null) {
      if (RtbLog.isLoggable(Log.ERROR)){
        RtbLog.logLong(Log.ERROR, "RTBTCF2ConsentReader: Value for $key not found in shared preferences")
      }
    } else {
      if (RtbLog.isLoggable(Log.VERBOSE)){
        RtbLog.logLong(Log.VERBOSE, "RTBTCF2ConsentReader: Found binary string for key $key:\n${binaryString}")
      }
    }
    return binaryString
  }

  companion object {
    /*
     * List of key names used when reading user's consent from consent management platform.
     */
    private const val VENDOR_CONSENTS_KEY = "IABTCF_VendorConsents"
    private const val PURPOSE_CONSENTS_KEY = "IABTCF_PurposeConsents"
    private const val VENDOR_LEGITIMATE_INTERESTS_KEY = "IABTCF_VendorLegitimateInterests"
    private const val PURPOSE_LEGITIMATE_INTERESTS_KEY = "IABTCF_PurposeLegitimateInterests"
    private const val SPECIAL_FEATURES_OPT_INS_KEY = "IABTCF_SpecialFeaturesOptIns"
    /**
     * Public so RTBConsentHelper can match it as a listener key and RTBGDPRConsentImplementation
     * can read the TC string.
     */
    const val TCF_CONSENT_STRING_KEY = "IABTCF_TCString"
  }

  override fun getTag(): String {
    return "RTBTCF2ConsentReader"
  }
}
