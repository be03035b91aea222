/*
 * Holds process-wide consent state for TCF (GDPR) and US privacy strings, plus the device
 * advertising ID. initialize reads both consent sources from the "<package>_preferences" file and
 * registers a listener that refreshes them when their keys change. It then fetches the advertising
 * ID on a background thread. When the fetch ends, fetchCompleted is set and callbacks queued in
 * pendingCallbacks run under this object's lock. consentedAdvertisingId combines the stored ID
 * with the current consent to decide whether to expose it.
 */
package com.melnoto.sdk.consent

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.melnoto.sdk.RTBSDKManager
import com.melnoto.sdk.internal.consent.RTBCCPAConsentImplementation as UsPrivacyConsent
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog
import kotlin.concurrent.thread

object RTBConsentHelper: LogTag {
    val gdprConsent = RTBGDPRConsentImplementation()
    internal val usPrivacyConsent = UsPrivacyConsent()
    /**
     * Drained and cleared inside synchronized(this) once the advertising ID fetch ends, so any
     * code adding to it needs the same lock to avoid racing the drain.
     */
    val pendingCallbacks = ArrayList<() -> Unit>()
    var advertisingId: String? = null
    private var limitAdTracking: Boolean? = null
    @Volatile
    var fetchCompleted: Boolean = false
    /**
     * Kept in a field so the listener stays strongly reachable, because SharedPreferences holds
     * registered listeners only weakly and would otherwise drop it.
     */
    private lateinit var consentSharedPreferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener

    private fun onSharedPreferenceChanged(context: Context, sharedPreferences: SharedPreferences?, key: String?){
        //GDPR
        if (key == RTBTCF2ConsentReader.TCF_CONSENT_STRING_KEY){
            // Defers the re-read to the next pass of the current looper, or of the main looper on
            // a thread without one, instead of parsing inside the change callback.
            Handler((Looper.myLooper() ?: Looper.getMainLooper())).post { onConsentStringChanged(context) }
            return
        }

        //US Privacy
        if(key == UsPrivacyConsent.CCPA_STRING_KEY){
            val sharedPrefs: SharedPreferences =
                context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
            // Only the US privacy string is refreshed; a change to any other key falls through and
            // is ignored.
            usPrivacyConsent.consentString = sharedPrefs.getString(UsPrivacyConsent.CCPA_STRING_KEY, null)
            return
        }
    }

    private fun onConsentStringChanged(context: Context) {
        if (RtbLog.isLoggable(Log.VERBOSE)){
            RtbLog.logLong(Log.VERBOSE, "RTBConsentHelper: SharedPreferences value for IAB consent string changed.")
        }
        gdprConsent.readConsentFromPreferences(context)
    }

    private fun fetchAdvertisingIdAndNotify(context: Context) {
        // Any Throwable is only logged, so advertisingId and limitAdTracking keep their earlier
        // values (null on the first run) and the callbacks below still run.
        try {
            val adInfo: AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            advertisingId = adInfo.id
            limitAdTracking = adInfo.isLimitAdTrackingEnabled
            if (RtbLog.isLoggable(Log.VERBOSE)){
                RtbLog.logLong(Log.VERBOSE, "RTBConsentHelper: Obtained Google Advertising ID.")
            }
        } catch (t: Throwable){
            if (RtbLog.isLoggable(Log.ERROR)){
                RtbLog.logException(Log.ERROR, "RTBConsentHelper: Error when obtaining Google Advertising ID!", t)
            }
        }
        if(advertisingId == null) {
            if (RtbLog.isLoggable(Log.WARN)) {
                RtbLog.logLong(Log.WARN, "RTBConsentHelper: Failed to obtain advertising ID.")
            }
        }
        // Set before draining, outside the lock; it is volatile, so a request that reads it as set
        // runs at once and sees the ID read above, while one queued before runs in the loop.
        fetchCompleted = true
        // Callbacks run on the fetch thread while the lock is held, so a callback that blocks
        // delays every other caller of synchronized members such as initialize.
        synchronized(this) {
            for (callback in pendingCallbacks) {
                callback()
            }
            pendingCallbacks.clear()
        }
    }

    /**
     * Under GDPR a null advertisingIdConsent (no TCF string yet) counts as allowed; otherwise only
     * a four-character US privacy string whose third character is 'Y' blocks the ID.
     */
    val consentedAdvertisingId: String? get() {
        //Return advertisingID only if the GDPR or US privacy consent allows it
        val adIdAllowed: Boolean = if (RTBSDKManager.isGDPRApplies) {
            RTBGDPRConsentImplementation.advertisingIdConsent ?: true
        } else{
            // E.g. "1YYN" has length 4 and 'Y' at index 2, so the ID is withheld; "1YNN", a null
            // string or a five-character string all allow it.
            usPrivacyConsent.consentString == null ||
                    !(usPrivacyConsent.consentString!!.length == 4 && usPrivacyConsent.consentString!![2]=='Y')
        }
        if(adIdAllowed){
            return advertisingId
        }
        return null
    }

    /**
     * False until the background fetch sets a value, and after a failed fetch.
     */
    fun getLimitAdTracking(): Boolean = limitAdTracking ?: false

    fun isLimitAdTracking(): Boolean = getLimitAdTracking()

    val isLimitAdTrackingEnabled: Boolean
        get() = getLimitAdTracking()

    @Synchronized
    fun initialize(context: Context) {
        gdprConsent.readConsentFromPreferences(context)
        val sharedPrefs: SharedPreferences =
            context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        usPrivacyConsent.consentString = sharedPrefs.getString(UsPrivacyConsent.CCPA_STRING_KEY, null)
        // The lambda captures the context passed here, and the listener keeps using it for later
        // preference reads.
        consentSharedPreferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            onSharedPreferenceChanged(context, sharedPreferences, key)
        }
        val sharedPreferences: SharedPreferences =
            context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        sharedPreferences.registerOnSharedPreferenceChangeListener(consentSharedPreferenceChangeListener)
        // The advertising ID lookup runs on a new thread because it does blocking work; initialize
        // returns before it completes.
        thread {
            fetchAdvertisingIdAndNotify(context)
        }
    }

    override fun getTag(): String {
        return "RTBConsentHelper"
    }

}
