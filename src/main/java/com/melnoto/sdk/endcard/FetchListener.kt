/*
 * Maps the generic fetch outcome onto status-coded calls: a success is reported with code 200, and
 * a failure with -1 and the exception's message, or null if there is none.
 */
package com.melnoto.sdk.endcard

import com.melnoto.sdk.callback.ResponseListener

/**
 * Result of fetching an end card resource.
 */
internal interface FetchListener : ResponseListener {
    fun onSuccess(body: String?, statusCode: Int)
    fun onFailed(msg: String?, statusCode: Int)

    override fun onSuccess(response: String?) = onSuccess(response, 200)

    override fun onFailure(exception: Throwable?) = onFailed(exception?.message, -1)
}
