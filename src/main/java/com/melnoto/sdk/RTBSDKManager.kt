/*
 * Singleton holding SDK-wide settings: test mode, consent-related flags, geolocation use and log
 * level.
 */
package com.melnoto.sdk

import android.util.Log
import com.melnoto.sdk.logging.RtbLog

public object RTBSDKManager {
    public var testModeEnabled: Boolean? = false

    public val sdkVersion: String
        get() = "1.9.3"
    /**
     * Assigning this also copies the value into RtbLog.logLevel, so SDK logging follows it.
     */
    public var logLevel: Int = Log.INFO
    set(value) {
        field = value
        RtbLog.logLevel = value
    }

    public var isChildDirected: Boolean? = null
    public var isGDPRApplies: Boolean = true
    public var useGeoLocation: Boolean = false
    public var isPaid: Boolean? = null
}
