package com.melnoto.sdk.callback

/**
 * The result of one HTTP request: the body of a 2xx answer, or the exception that stands for the
 * failure, with the status code when one came.
 */
internal class HttpResponse {
    /**
     * Null on failure and for an empty 2xx body it is the empty string.
     */
    var response: String? = null
    var exception: Exception? = null
    var responseCode = 0
}
