package com.melnoto.sdk.internal.consent

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.annotation.RestrictTo

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.melnoto.sdk.RTBSDKManager
import com.melnoto.sdk.internal.helpers.RTBLogger

import kotlin.concurrent.thread

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
object RTBConsentHelper {

    private val gdprConsent = RTBGDPRConsentImplementation()
    private val ccpaConsent = RTBCCPAConsentImplementation()
    /**
     * Callbacks queued here wait until the advertising ID read completes, then run once.
     */
    private val advertisingIdReadyListeners: MutableList<() -> Unit> = ArrayList()
    private var advertisingIdStringValue: String? = null
    private var isLimitAdTrackingEnabled: Boolean? = null
    @Volatile
    private var finishedReadingAdvertisingId: Boolean = false
    // Kept in a field because SharedPreferences holds listeners weakly.
    private var preferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    /**
     * Returns true if tracking consent is required, i.e. if the GDPR applies.
     */
    val isConsentRequired: Boolean
            @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
            get() =  RTBSDKManager.isGDPRApplies

    /**
     * Returns true if the user consents to advertising ID usage.
     * If the GDPR does not apply to the current user, the CCPA consent is used.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    fun addApptrHasConsentForAdId(): Boolean =
        if (RTBSDKManager.isGDPRApplies)
            gdprConsent.getAddApptrHasConsentForAdId()
        else
            ccpaConsent.hasConsent()

    /**
     * Returns true if the user consents to location usage.
     * If the GDPR does not apply to the current user, the CCPA consent is used.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    fun addApptrHasConsentForLocation(): Boolean =
        if (RTBSDKManager.isGDPRApplies)
            gdprConsent.getAddApptrHasConsentForLocation()
        else
            ccpaConsent.hasConsent()

    /**
     * Returns the IAB TCF consent string.
     * This string may contain consent information for vendors and/or purposes that are not relevant for the application.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    fun getGDPRConsentString(): String? = gdprConsent.consentString

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    fun getCCPAConsentString(): String? = ccpaConsent.consentString

    /**
     * Returns the value of the Google Advertising ID.
     * If the user does not consent to the advertising ID usage, will return null.
     */
    val advertisingIdString: String?
            @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
            get() = if (addApptrHasConsentForAdId()) advertisingIdStringValue else null

    /**
     * Returns the value of the Google Advertising ID limit ad tracking flag.
     * The returned value is true if the usage of the advertising ID is disabled in user's device setting.
     *  Defaults to false if the advertising ID info was not obtained yet.
     */
    val isLimitAdTracking: Boolean
            @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
            get() = isLimitAdTrackingEnabled ?: false

    @Synchronized
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    fun doWhenAdvertisingIdReady(callback: () -> Unit) {
        // After the read has finished, the callback runs at once on the caller's thread.
        if (finishedReadingAdvertisingId) {
            callback()
        } else {
            advertisingIdReadyListeners.add(callback)
        }
    }

    @Synchronized
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    fun init(context: Context) {
        gdprConsent.reconfigure(context)
        ccpaConsent.reconfigure(context)
        // A changed TCF string is reloaded on a posted handler, with the main looper used when the
        // thread has none. A changed CCPA string is reloaded at once on the notifying thread.
        preferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                when (key) {
                    RTBGDPRConsentImplementation.IAB_TC_STRING_KEY -> {
                        val looper = Looper.myLooper() ?: Looper.getMainLooper()
                        Handler(looper).post {
                            if (RTBLogger.isLoggable(Log.VERBOSE))
                                RTBLogger.v(RTBConsentHelper::class.java, "SharedPreferences value for IAB consent string changed.")
                            gdprConsent.reconfigure(context)
                        }
                    }
                    RTBCCPAConsentImplementation.CCPA_STRING_KEY -> {
                        ccpaConsent.reconfigure(context)
                    }
                }
            }
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(preferenceChangeListener)

        // The advertising ID client blocks, so it must not run on the main thread.
        thread(isDaemon = false) {
            readAdvertisingIdInfo(context)
        }
    }

    private fun readAdvertisingIdInfo(context: Context) {
        // Without Google Play services the ID stays null, but the listeners are still released.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            try {
                val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                advertisingIdStringValue = advertisingIdInfo.id
                isLimitAdTrackingEnabled = advertisingIdInfo.isLimitAdTrackingEnabled

                if (RTBLogger.isLoggable(Log.VERBOSE))
                    RTBLogger.v(this, "Obtained Google Advertising ID.")
            } catch (t: Throwable) {
                if (RTBLogger.isLoggable(Log.ERROR))
                    RTBLogger.e(this, "Error when obtaining Google Advertising ID!", t)
            }
        }

        if (advertisingIdStringValue == null && RTBLogger.isLoggable(Log.WARN))
            RTBLogger.w(this, "Failed to obtain advertising ID.")

        // This flag is set before the lock is taken. A callback added in between runs at once and
        // is not queued, so each callback still runs once; the flag is volatile, so such a callback
        // sees the ID read above. Queued callbacks run on this background thread.
        finishedReadingAdvertisingId = true
        synchronized(this) {
            advertisingIdReadyListeners.forEach { it.invoke() }
            advertisingIdReadyListeners.clear()
        }
    }
}
