/*
 * Abstracts sending an RTBDataRequest, with the result delivered to a completion callback as
 * success or error.
 */
package com.melnoto.sdk.internal.network

import androidx.annotation.RestrictTo

import com.melnoto.sdk.RTBResponse

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
interface RTBNetworkServiceProtocol {
    fun request(request:RTBDataRequest,completion: (RTBRequestActionResult<RTBResponse>)->Unit)
}
