package com.melnoto.sdk.location

import android.location.Location
import com.melnoto.sdk.device.GeoHelper

/**
 * The device location as the request sends it (GeoHelper decides consent and permissions).
 */
internal object LocationProvider {
    /**
     * Read fresh from GeoHelper on every access, so two reads may differ.
     */
    val lastLocation: Location?
        get() = GeoHelper.getLastLocation()
}
