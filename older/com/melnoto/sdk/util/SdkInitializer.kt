/*
 * Fills the shared ConsentHelper, DeviceContext and AppInfo state from a Context on the first call
 * only. The synchronized initialized flag makes every later or concurrent call return at once.
 */
package com.melnoto.sdk.util

import android.content.Context
import android.location.LocationManager
import com.melnoto.sdk.consent.ConsentHelper
import com.melnoto.sdk.info.AppInfo
import com.melnoto.sdk.info.DeviceContext
import java.lang.ref.WeakReference

object SdkInitializer {
    private var initialized = false

    @Synchronized
    fun initialize(context: Context) {
        if (initialized) {
            return
        }

        // The flag is set before the work runs, so if a later step throws, further calls still
        // return without retrying.
        initialized = true

        ConsentHelper.init(context)


        // Only the application context is stored, and weakly, so this holder does not keep it
        // reachable by itself.
        DeviceContext.applicationContext = WeakReference(context.applicationContext)

        DeviceContext.locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val info =
            context.packageManager.getApplicationInfo(
                context.applicationContext.packageName,
                0
            )

        context.applicationContext.packageName
        AppInfo.appName =
            context.applicationContext.packageManager.getApplicationLabel(info)
                .toString()
        AppInfo.versionName = context.applicationContext.packageManager.getPackageInfo(
            context.applicationContext.packageName,
            0
        ).versionName
    }
}
