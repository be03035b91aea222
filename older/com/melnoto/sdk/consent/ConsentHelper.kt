package com.melnoto.sdk.consent

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.melnoto.sdk.RTBSDKManager
import com.melnoto.sdk.util.Logger
import com.melnoto.sdk.util.Taggable
import kotlin.concurrent.thread

internal object ConsentHelper : Taggable {
    override val tag get() = "RTBConsentHelper"

    private val gdprConsent = GdprConsent()
    private val usPrivacy = SdkBootstrap()
    private val pendingCallbacks = ArrayList<() -> Unit>()
    private var advertisingId: String? = null
    private var limitAdTracking: Boolean? = null
    private var adIdReady = false
    private lateinit var consentSharedPreferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener

    /**
     * Only the TCF string and the US Privacy string are acted on; changes to any other key are
     * ignored.
     */
    private fun onPrefsChanged(
        context: Context,
        consent: ConsentHelper,
        preferences: SharedPreferences,
        key: String?
    ) {
        when (key) {
            GdprConsent.PREFS_VALUE_IAB_TCF -> {
                // Reload the consent on the current looper, or on the main one if this thread has none
                Handler(Looper.myLooper() ?: Looper.getMainLooper()).post {
                    onConsentStringChanged(this, context)
                }
            }
            GdprConsent.PREFS_VALUE_IAB_US -> {
                // The US Privacy string is only a field copy, so it is refreshed directly here
                // without reparsing.
                usPrivacy.value = context.getSharedPreferences(
                    context.packageName + "_preferences",
                    Context.MODE_PRIVATE
                ).getString(GdprConsent.PREFS_VALUE_IAB_US, null)
            }
        }
    }

    private fun onConsentStringChanged(consent: ConsentHelper, context: Context) {
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.printChunked(
                Log.VERBOSE,
                consent tagMessage "SharedPreferences value for IAB consent string changed."
            )
        }
        // Reload consent
        gdprConsent.loadConsent(context)
    }

    /**
     * Reads both consent strings, keeps a listener for later edits and starts the advertising ID
     * fetch; nothing guards against being called more than once.
     */
    @Synchronized
    internal fun init(context: Context) {
        gdprConsent.loadConsent(context)
        usPrivacy.value = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        ).getString(GdprConsent.PREFS_VALUE_IAB_US, null)
        // The listener is stored in a field because SharedPreferences may hold registered
        // listeners only weakly; a local lambda could be collected and stop firing.
        consentSharedPreferenceChangeListener =
            SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
                onPrefsChanged(
                    context,
                    this,
                    preferences,
                    key
                )
            }

        // Register that listener to the shared preferences so we can update consent string if needed in the future
        val prefs =
            context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        prefs.registerOnSharedPreferenceChangeListener(consentSharedPreferenceChangeListener)
        // Fetch the advertising ID on a background thread
        thread(block = AdvertisingIdTask(context))
    }

    /**
     * Runs on the worker thread and may block; on any failure advertisingId stays null but
     * adIdReady is still set.
     */
    internal fun fetchAdvertisingId(context: Context) {
        // Don't try to fetch ID if we don't have Google Play Services
        if (GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        ) {
            // Throwable is caught so that a missing or failing Play Services client never kills
            // the worker thread or skips the callbacks below.
            try {
                val adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                advertisingId = adIdInfo.id
                limitAdTracking = adIdInfo.isLimitAdTrackingEnabled
                if (Logger.isLoggable(Log.VERBOSE)) {
                    Logger.printChunked(
                        Log.VERBOSE,
                        this tagMessage "Obtained Google Advertising ID."
                    )
                }
            } catch (e: Throwable) {
                // Catch everything here and log the issue
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.printChunked(
                        Log.ERROR,
                        (this tagMessage "Error when obtaining Google Advertising ID!") + """
                
                ${Log.getStackTraceString(e)}
                """.trimIndent()
                    )
                }
            }
        }

        if (advertisingId == null && Logger.isLoggable(Log.WARN)) {
            Logger.printChunked(
                Log.WARN,
                this tagMessage "Failed to obtain advertising ID."
            )
        }
        // Set the flag for initialization as done
        adIdReady = true
        // Fire any pending callbacks
        synchronized(this) {
            // Callbacks run while the object lock is held, so a callback that blocks on another
            // thread waiting for this lock would deadlock.
            for (callback in pendingCallbacks) {
                callback()
            }
            pendingCallbacks.clear()
        }
    }

    /**
     * Example: under US Privacy, "1YYN" has 'Y' at index 2 and denies consent, while "1YNN", null,
     * or a string that is not 4 characters long grants it.
     */
    internal fun isAdConsentGranted(): Boolean {
        return if (RTBSDKManager.isGDPRApplies()) {
            // GDPR is set to apply to this app, find our particular choice
            GdprConsent.adConsent ?: true // consent is considered given if undefined
        } else {
            // GDPR does not apply, check the consent string on US Privacy standard
            val usPrvStr = usPrivacy.value
            if (usPrvStr != null && usPrvStr.length == 4) {
                // If we have opted out of advertising ids, withdraw consent
                if (usPrvStr[2] == 'Y') {
                    return false
                }
            }
            // In all other cases consent is presumed granted
            true
        }
    }

    internal fun getConsentString(): String? {
        return gdprConsent.consentString
    }

    internal fun getUsPrivacyString(): String? {
        return usPrivacy.value
    }

    /**
     * The ID is withheld whenever consent is denied, even though it is still kept in memory.
     */
    internal fun getAdvertisingId(): String? {
        return if (isAdConsentGranted()) advertisingId else null
    }
}
