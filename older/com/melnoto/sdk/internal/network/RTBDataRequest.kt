/*
 * Declares what a request carries for the network layer and how its response text becomes an
 * RTBResponse.
 */
package com.melnoto.sdk.internal.network

import androidx.annotation.RestrictTo

import com.melnoto.sdk.RTBResponse

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
interface RTBDataRequest {
    val url:String
    val method: RTBHTTPMethod
    var headers: Map<String,String>
    var queryItems: HashMap<String,String>

    fun decode(javaScriptString: String):RTBResponse
}
