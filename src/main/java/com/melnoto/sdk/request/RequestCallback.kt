package com.melnoto.sdk.request

import com.melnoto.sdk.response.RTBResponse

/**
 * Receives the outcome of an ad request: the parsed response, or the reason it failed.
 */
internal interface RequestCallback {
    /**
     * Called once with the parsed response when the request succeeds.
     */
    fun requestDidSuccess(response: RTBResponse)
    /**
     * Receives the failure reason as text, not an exception.
     */
    fun requestDidFail(errorMessage: String)
}
