package com.melnoto.sdk.request

import com.melnoto.sdk.RTBAbstractRequestConfiguration
import com.melnoto.sdk.request2.AdFormat
import com.melnoto.sdk.request2.RtbRequestParams
import com.melnoto.sdk.network.GetRequest
import com.melnoto.sdk.network.ResponseParser
import com.melnoto.sdk.network.HttpResponseCallback
import com.melnoto.sdk.network.RequestFailure
import com.melnoto.sdk.network.RequestResult
import com.melnoto.sdk.network.RequestSuccess
import com.melnoto.sdk.network.error
import com.melnoto.sdk.network.reason
import com.melnoto.sdk.network.response

/** Base class containing common parts of all ad type requests */
internal abstract class BaseAdRequest {
    /**
     * Each request object owns its own parser, so the parser is handed to every callback created by
     * sendRequest on this instance.
     */
    private val responseParser = ResponseParser()

    /**
     * Results are dropped without error when no listener is set, because handleResult uses safe
     * calls.
     */
    var listener: RequestCallback? = null

    /**
     * Forwards the failure reason or the successful response of a request to the listener.
     */
    private fun handleResult(result: RequestResult) = when (result) {
        is RequestFailure -> listener?.requestDidFail(result.error.reason)
        is RequestSuccess -> listener?.requestDidSuccess(result.response)
    }

    /**
     * The endpoint is the system property com.melnoto.sdk.endpoint, or the ad server's URL when it
     * is unset; only the parameter map differs between ad types.
     */
    fun sendRequest(request: RequestParams) {
        GetRequest(
            System.getProperty("com.melnoto.sdk.endpoint", "https://node1-rtb.sampleads.example/"), request.params, HttpResponseCallback(
                responseParser,
                ::handleResult,
                request
            )
        )
    }

    companion object {
        // creates bid request with common fields
        fun createBidRequest(configuration: RTBAbstractRequestConfiguration, format: AdFormat): RtbRequestParams {
            // Targeting fields stay null when userTargeting is null, so only the placement,
            // bundle, floor, seller and gpid values are always copied.
            return RtbRequestParams(format, configuration.placementId, configuration.bundleId).apply {
                bidFloor = configuration.bidFloor
                sellerId = configuration.sellerId
                // Keywords become one comma-joined string, for example ["a","b"] becomes "a,b".
                keywords = configuration.userTargeting?.keywords?.joinToString(",")
                gender = configuration.userTargeting?.gender?.value
                yearOfBirth = configuration.userTargeting?.yearOfBirth
                userID = configuration.userTargeting?.userID
                utiqAdtechpass = configuration.userTargeting?.utiqAdtechpass
                gpid = configuration.gpid
            }
        }
    }
}
