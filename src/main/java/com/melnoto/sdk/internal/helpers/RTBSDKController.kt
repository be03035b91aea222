/*
 * Initializes the consent, geo and app helpers with a Context on the first call only; later calls
 * return immediately.
 */
package com.melnoto.sdk.internal.helpers

import android.content.Context

import androidx.annotation.RestrictTo

import com.melnoto.sdk.internal.consent.RTBConsentHelper
import com.melnoto.sdk.internal.datamodel.requestmodels.helpers.RTBAppHelper
import com.melnoto.sdk.internal.datamodel.requestmodels.helpers.RTBGeoHelper

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
object RTBSDKController{

    private var initialised = false
    @Synchronized
    fun init(context: Context) {
        if (initialised) {
            return
        }

        // The flag is set before the helpers run and init is synchronized, so repeated or
        // concurrent calls never start them twice.
        initialised = true
        RTBConsentHelper.init(context)
        RTBGeoHelper.init(context)
        RTBAppHelper.init(context)
    }
}
