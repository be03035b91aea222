package com.melnoto.sdk.callback

/**
 * Hears how an HttpRequester fetch ended; onComplete follows either outcome.
 */
internal interface ResponseListener {
    fun onSuccess(response: String?)
    fun onFailure(exception: Throwable?)
    /**
     * Has an empty default, so implementers may leave it out.
     */
    fun onComplete() {}
}
