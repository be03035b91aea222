package com.melnoto.sdk.network

import com.melnoto.sdk.util.Taggable

/**
 * What a GetRequest reports to: the parser of the body, the callback that takes the result and the
 * owner named in error logs.
 */
internal class HttpResponseCallback(
    val parser: ResponseParser,
    val callback: (NetworkResult) -> Unit,
    val owner: Taggable
)

/**
 * Same type, under the name GetRequest uses.
 */
internal typealias RequestListener = HttpResponseCallback
