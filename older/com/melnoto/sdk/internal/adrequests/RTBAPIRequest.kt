/*
 * Describes the single ad server call: a fixed URL fetched with GET, with query parameters that
 * callers replace wholesale, and a response body parsed as JSON into an RTBResponse.
 */
package com.melnoto.sdk.internal.adrequests

import androidx.annotation.RestrictTo

import com.melnoto.sdk.RTBResponse
import com.melnoto.sdk.internal.network.RTBDataRequest
import com.melnoto.sdk.internal.network.RTBHTTPMethod

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class RTBAPIRequest : RTBDataRequest {
    override val url: String
        get() = "https://node1-rtb.adserver.example/"

    override val method: RTBHTTPMethod
        get() = RTBHTTPMethod.GET

    override var headers: Map<String, String> = mapOf()

    /**
     * Callers swap in a new map (for example rtbRequest.toHashMap()) rather than adding to this
     * one.
     */
    override var queryItems: HashMap<String, String> = HashMap()

    override fun decode(javaScriptString: String): RTBResponse {
        return RTBResponse.fromJson(javaScriptString)
    }
    
}
