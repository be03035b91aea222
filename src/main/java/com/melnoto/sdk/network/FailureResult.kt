/*
 * Wraps an RtbResponseError as the failed case of a NetworkResult.
 */
package com.melnoto.sdk.network

internal data class FailureResult(val responseError: RtbResponseError) : NetworkResult() {
    override fun toString(): String = "Error(responseError=$responseError)"
}
