/*
 * Callback contract that reports either a parsed ad response or a failure description.
 */
package com.melnoto.sdk.internal.adrequests

import androidx.annotation.RestrictTo

import com.melnoto.sdk.RTBResponse

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
interface RTBAdRequestDelegate {
    fun requestDidSuccess(response: RTBResponse)
    fun requestDidFail(errorMessage: String)
}
