/*
 * Sends an RTBAPIRequest through a private RTBNetworkService and passes the outcome to the
 * delegate. Errors pass on only their description, and successes pass on the decoded response.
 */
package com.melnoto.sdk.internal.adrequests

import androidx.annotation.RestrictTo

import com.melnoto.sdk.RTBResponse
import com.melnoto.sdk.internal.network.RTBNetworkService
import com.melnoto.sdk.internal.network.RTBRequestActionResult

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
open class RTBAdRequestManager {

    /**
     * With a null delegate, results are dropped without notice, since both branches use a safe
     * call.
     */
    var delegate: RTBAdRequestDelegate? = null
    private val networkService: RTBNetworkService = RTBNetworkService()

    fun request(request: RTBAPIRequest) {

        networkService.request<RTBResponse>(request) {
            when(it) {
                is RTBRequestActionResult.Error -> {
                    delegate?.requestDidFail(it.responseError.errorDescription)
                }
                is RTBRequestActionResult.Success -> {
                    delegate?.requestDidSuccess(it.value)
                }
            }
        }

    }
}
