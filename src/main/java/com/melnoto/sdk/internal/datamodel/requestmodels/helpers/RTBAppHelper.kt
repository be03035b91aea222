/*
 * Stores the host app's package name, display label and version name in process-wide properties.
 * These stay null until init is called with any Context.
 */
package com.melnoto.sdk.internal.datamodel.requestmodels.helpers

import android.content.Context
import androidx.annotation.RestrictTo

/**
 * Internal helper class used to get properties.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal object RTBAppHelper {

    var appName: String? = null
        private set
    var appVersion: String? = null
        private set
    var appId: String? = null
        private set

    /**
     * Fetch all necessary application properties.
     */
    fun init(context: Context) {
        // Each lookup uses the application context's package name, so an Activity or Service
        // context gives the same values. versionName may itself be null.
        val applicationInfo = context.packageManager.getApplicationInfo(context.applicationContext.packageName, 0)
        appId = context.applicationContext.packageName
        appName = context.applicationContext.packageManager.getApplicationLabel(applicationInfo).toString()
        appVersion = context.applicationContext.packageManager.getPackageInfo(context.applicationContext.packageName, 0).versionName
    }
}
