/*
 * ResponseListener that ignores success, failure and completion; the origUrl argument is accepted
 * but never stored.
 */
package com.melnoto.sdk.m0

import com.melnoto.sdk.callback.ResponseListener

internal class NullResponseListener(origUrl: String?) : ResponseListener {

    override
    fun onSuccess(response: String?) {
        // do nothing
    }

    override
    fun onFailure(exception: Throwable?) {
        // do nothing
    }

    override
    fun onComplete() {
        // do nothing
    }
}
