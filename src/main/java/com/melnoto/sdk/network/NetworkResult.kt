/*
 * Declares the request outcome type and shorter aliases for it; the extension properties cast or
 * rename fields, and response throws ClassCastException when a success holds anything but an
 * RTBResponse.
 */
package com.melnoto.sdk.network

import com.melnoto.sdk.response.RTBResponse

/**
 * The outcome of a request: SuccessResult or FailureResult.
 */
internal sealed class NetworkResult

internal typealias RequestResult = NetworkResult
internal typealias RequestSuccess = SuccessResult<*>
internal typealias RequestFailure = FailureResult

internal val RequestSuccess.response: RTBResponse
    get() = value as RTBResponse

internal val RequestFailure.error: RtbResponseError
    get() = responseError

internal val RtbResponseError.reason: String
    get() = errorDescription
