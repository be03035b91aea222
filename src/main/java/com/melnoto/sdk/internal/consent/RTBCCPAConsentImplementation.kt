package com.melnoto.sdk.internal.consent

import android.content.Context

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal class RTBCCPAConsentImplementation {

    companion object {
        const val CCPA_STRING_KEY = "IABUSPrivacy_String"
    }

    var consentString: String? = null

    fun reconfigure(context: Context) {
        consentString = context
            .getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
            .getString(CCPA_STRING_KEY, null)
    }

    fun hasConsent(): Boolean {
        val consentString = this.consentString
        // A missing string or one that is not four characters long counts as consent.
        if (consentString == null || consentString.length != 4)
            return true
        // The 3rd character is the "sale opt out" choice: Y for sale opt out, N for no sale opt out.
        // We have consent for the data collection if user did not chose to opt out from data selling.
        return consentString[2] != 'Y'
    }
}
