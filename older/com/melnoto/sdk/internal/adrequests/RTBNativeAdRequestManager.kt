/*
 * Adds a native-format entry point to the shared ad request manager.
 */
package com.melnoto.sdk.internal.adrequests

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class RTBNativeAdRequestManager : RTBAdRequestManager() {
    
    fun requestNative() {
        
    }

}
