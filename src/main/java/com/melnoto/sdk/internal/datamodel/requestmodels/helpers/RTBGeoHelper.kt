/*
 * Supplies location and reverse-geocoded address data from the last location the system already
 * knows, without requesting a fresh fix. init must run first to store the application context and
 * the LocationManager. The latitude, longitude and accuracy getters each call getLocation anew.
 * getAddress builds on getLocation and keeps the first address it resolves for the life of the
 * process.
 */
package com.melnoto.sdk.internal.datamodel.requestmodels.helpers

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.util.Log
import androidx.annotation.RestrictTo
import com.melnoto.sdk.RTBSDKManager
import com.melnoto.sdk.internal.datamodel.requestmodels.RTBGeotype
import com.melnoto.sdk.internal.helpers.RTBLogger
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Internal helper class used to get geo fields.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal object RTBGeoHelper {

    /**
     * Holds the application context weakly so this object does not keep it alive; the get() calls
     * below yield null once it has been collected.
     */
    private lateinit var applicationContext: WeakReference<Context>
    private var locationManager: LocationManager? = null
    /**
     * Once this is set, getAddress returns it without looking at the current location again.
     */
    private var cachedAddress: Address? = null

    val latitude: Float?
        get() {
            val location = getLocation()
            return location?.latitude?.toFloat()
        }
    val longitude: Float?
        get() {
            val location = getLocation()
            return location?.longitude?.toFloat()
        }
    /**
     * This is always GPS, whichever provider supplied the location.
     */
    val geoType: RTBGeotype
        get() {
            return RTBGeotype.GPS
        }
    val accuracy: Float
        get() {
            val location = getLocation()
            // Falls back to 0 when no location is available.
            return location?.accuracy ?: 0F
        }

    fun init(context: Context) {
        applicationContext = WeakReference(context.applicationContext)
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    @SuppressLint("MissingPermission")
    private fun getLocation() : Location? {
        // The SDK-wide switch is checked first, so when geo use is off no permission or provider
        // is touched.
        if(!RTBSDKManager.useGeoLocation) {
            if (RTBLogger.isLoggable(Log.VERBOSE)) {
                RTBLogger.v(RTBGeoHelper::class.java, "Geo tracking disabled.")
            }
            return null
        }

        // Check if locationManager has been initialized.
        if (locationManager == null) {
            if (RTBLogger.isLoggable(Log.ERROR)) {
                RTBLogger.e("LocationUtils", "Location Manager not initialized")
            }
            return null
        }

        // Reaching here means init has run, so the lateinit applicationContext is initialised. A
        // collected context makes both permission checks fail, and then no provider is queried.
        try {
            // Determine whether the fine, coarse or no location
            // permissions have been granted
            var fineLocationGranted = false
            var coarseLocationGranted = false

            if (applicationContext.get()?.checkCallingOrSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED) {
                // Fine permission implies coarse, so both flags are set and the coarse check is
                // skipped.
                coarseLocationGranted = true
                fineLocationGranted = true
            } else if (applicationContext.get()?.checkCallingOrSelfPermission(
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED) {
                coarseLocationGranted = true
            }

            // Fine permission selects the passive provider, and coarse permission alone selects
            // the network provider. Each branch also needs its provider enabled, and
            // getLastKnownLocation can still return null when that provider has no cached fix.
            var lastLocation: Location? = null
            // Identify preferred location provider and return the last
            // known location data
            if (fineLocationGranted && locationManager!!.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {

                if (RTBLogger.isLoggable(Log.VERBOSE)) {
                    RTBLogger.v(RTBGeoHelper::class.java, "Accessing fine location.")
                }
                lastLocation = locationManager!!.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
            } else if (coarseLocationGranted && locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                if (RTBLogger.isLoggable(Log.VERBOSE)) {
                    RTBLogger.v(RTBGeoHelper::class.java, "Accessing coarse location.")
                }
                lastLocation = locationManager!!.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            } else {
                if (RTBLogger.isLoggable(Log.VERBOSE)) {
                    RTBLogger.v(RTBGeoHelper::class.java, "No location permissions granted.")
                }
            }
            return lastLocation
        } catch (e: SecurityException) {
            // The provider calls throw SecurityException if permission is missing at the moment of
            // the read; in that case null is returned.
            if (RTBLogger.isLoggable(Log.ERROR)) {
                RTBLogger.e("LocationUtils", "Error obtaining location: ${e.message}")
            }
            if (RTBLogger.isLoggable(Log.VERBOSE)) {
                RTBLogger.v(RTBGeoHelper::class.java, "Failed to obtain location.")
            }
            return null
        }
    }

    /**
     * The result arrives only through finishedCallback, which receives null when there is no
     * location, the context is gone or the geocoder finds nothing. On API 33 and later the
     * callback runs later from the geocoder listener, while older versions block the calling
     * thread during the lookup.
     */
    @SuppressLint("NewApi")
    fun getAddress(finishedCallback: (Address?) -> Unit = {}) {
        if(this.cachedAddress != null) {
            return finishedCallback(this.cachedAddress)
        }
        val location = getLocation()
        if(location != null) {
            val ctx = applicationContext.get()
            if(ctx != null) {
                val gcd = Geocoder(ctx, Locale.getDefault())

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gcd.getFromLocation(location.latitude, location.longitude, 1) { addresses ->
                        if (addresses.size > 0) {
                            this.cachedAddress = addresses[0]
                            finishedCallback(this.cachedAddress)
                        } else {
                            finishedCallback(null)
                        }
                    }
                } else {
                    @Suppress("DEPRECATION") val addresses = gcd.getFromLocation(location.latitude, location.longitude, 1)
                    // A null list is treated like an empty one through the size fallback of 0.
                    if ((addresses?.size ?: 0) > 0) {
                        this.cachedAddress = addresses!![0]
                        finishedCallback(this.cachedAddress)
                    } else {
                        finishedCallback(null)
                    }
                }
            } else {
                finishedCallback(null)
            }
        } else {
            finishedCallback(null)
        }
    }

}
