package com.melnoto.sdk.device

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import com.melnoto.sdk.RTBSDKManager
import com.melnoto.sdk.consent.RTBConsentHelper
import com.melnoto.sdk.consent.RTBGDPRConsentImplementation
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.loge
import com.melnoto.sdk.logging.logv
import java.lang.ref.WeakReference

/**
 * Helper class for managing geolocation services within the SDK.
 *
 * Provides functionalities to retrieve the last known location based on permissions
 * and configuration settings.
 */
internal object GeoHelper : LogTag {

    /**
     * Used by logv and loge to label every log line from this helper.
     */
    override fun getTag() = "RTBGeoHelper"

    // **Instance Properties**

    // Reference to the location manager for accessing GPS and network location services
    var locationManager: LocationManager? = null

    // Weak reference to the application context
    lateinit var applicationContext: WeakReference<Context>

    /**
     * Attempts to retrieve the last known location of the user based on granted permissions
     * and enabled location providers.
     *
     * The method checks if geolocation is enabled in the SDK configuration and verifies
     * the availability of location permissions before attempting to access the location.
     *
     * @return The last known [Location] or `null` if unavailable or permissions are missing.
     */
    fun getLastLocation(): Location? {
        // Check if geolocation is enabled in the SDK configuration
        if (!RTBSDKManager.useGeoLocation) {
            logv { "Geo tracking disabled." }
            return null
        }

        // Under the GDPR the TCF location consent decides (none read yet allows it); otherwise a
        // US-privacy opt-out withholds the location.
        val consented = if (RTBSDKManager.isGDPRApplies) {
            RTBGDPRConsentImplementation.locationConsent ?: true
        } else {
            RTBConsentHelper.usPrivacyConsent.hasConsent()
        }
        if (!consented) {
            logv { "No consent for location." }
            return null
        }

        // Ensure the location manager is initialized
        val manager = locationManager

        // locationManager must be set before this is called; until then every call returns null.
        if (manager == null) {
            loge { "Location Manager not initialized" }
            return null
        }
        // Permission checks and provider reads can throw SecurityException, and the catch below
        // turns that into a null result.
        return try {
            var fineAccess = false
            var coarseAccess = false

            // Verify if the app has the necessary location permissions
            if (applicationContext.get()?.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Fine permission implies coarse, so both flags are set and the network branch can
                // still be reached if the passive provider is off.
                fineAccess = true
                coarseAccess = true
            } else if (applicationContext.get()?.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                coarseAccess = true
            }
    // Attempt to retrieve location based on available permissions and enabled providers
            val location: Location? = when {
                // With fine access, the passive provider is used only when it is enabled;
                // otherwise the check falls through to the network provider.
                fineAccess && manager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER) -> {
                    logv { "Accessing fine location." }
                    manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
                }

                // The network provider is tried only when the passive branch did not match, so one
                // of the two permission flags is enough.
                coarseAccess && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> {
                    logv { "Accessing coarse location." }
                    manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                }

                else -> {
                    // This branch is also reached when permission is granted but neither provider
                    // is enabled, so the log message can be misleading.
                    logv { "No location permissions granted." }
                    null
                }
            }

            // Return the retrieved location or null if unavailable
            location
        } catch (ex: SecurityException) {

            // Handle security exceptions thrown while accessing the location
            loge { "Error obtaining location: ${ex.message}" }
            // Null is returned so that callers handle a permission failure the same way as an
            // unavailable location.
            logv { "Failed to obtain location." }
            null
        }
    }
}
