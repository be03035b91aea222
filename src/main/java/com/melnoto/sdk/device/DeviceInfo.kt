package com.melnoto.sdk.device

import android.os.Build

/**
 * Utility class for retrieving device information such as SDK version and hardware details.
 */
object DeviceInfo {

    /**
     * Retrieves the Android SDK version of the device.
     *
     * @return The SDK version as a String.
     */
    fun getSdkVersion(): String {
        // SDK_INT is the API level as a number, for example 34, so this returns "34" rather than a
        // release name.
        return Build.VERSION.SDK_INT.toString()
    }

    /**
     * Retrieves the hardware details of the device.
     *
     * @return The hardware description as a String.
     */
    fun getHardware(): String {
        // Returns the raw Build.HARDWARE value unchanged, with no trimming or mapping.
        return Build.HARDWARE
    }
}
