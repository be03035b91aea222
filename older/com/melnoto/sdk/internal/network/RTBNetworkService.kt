/*
 * Runs an RTBDataRequest through the network layer. For GET it starts an RTBGetRequest on a
 * background thread and checks the returned text for a JSON "error" field. If there is none, it
 * hands the text to the request's own decode. The completion callback receives either Success with
 * the decoded RTBResponse or Error with an UNKNOWN RTBResponseError. It runs on whichever thread
 * the GET listener fires on.
 */
package com.melnoto.sdk.internal.network

import android.util.Log

import androidx.annotation.RestrictTo

import com.melnoto.sdk.RTBResponse
import com.melnoto.sdk.internal.helpers.RTBLogger

import org.json.JSONException
import org.json.JSONObject

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class RTBNetworkService:RTBNetworkServiceProtocol {

    override fun request(request:RTBDataRequest,completion: (RTBRequestActionResult<RTBResponse>)->Unit){
        when (request.method) {
            RTBHTTPMethod.GET -> {
                RTBGetRequest(request.url,request.queryItems,
                    object : RTBGetRequest.GetRequestListener {
                        override fun onGetRequestResponse(response: String) {
                            var jsonError: String? = null
                            try {
                                val jsonObject = JSONObject(response)
                                // getString throws for a missing key or for text that is not a
                                // JSON object, and the empty catch turns both into a normal
                                // response, so only a body like {"error":"x"} takes the error
                                // path.
                                jsonError = jsonObject.getString("error")
                            } catch (e: JSONException) { }

                            if (jsonError != null) {
                                if (RTBLogger.isLoggable(Log.ERROR))
                                    RTBLogger.e(RTBNetworkService::class.java, jsonError)
                                completion(RTBRequestActionResult.Error(RTBResponseError(RTBResponseErrorEnum.UNKNOWN,jsonError)))
                                return
                            }

                            val rtbResponse = request.decode(response)
                            completion(RTBRequestActionResult.Success(rtbResponse))
                        }

                        override fun onGetRequestError(error: String) {
                            completion(RTBRequestActionResult.Error(RTBResponseError(RTBResponseErrorEnum.UNKNOWN,error)))
                        }
                    }
                )
            }
            RTBHTTPMethod.POST->{
                throw NotImplementedError()
            }
            RTBHTTPMethod.PUT->{
                throw NotImplementedError()
            }
            RTBHTTPMethod.DELETE->{
                throw NotImplementedError()
            }
        }

    }
}
