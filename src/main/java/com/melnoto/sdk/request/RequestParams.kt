package com.melnoto.sdk.request

import com.melnoto.sdk.util.Taggable

/**
 * The query parameters of one ad request; it is also the owner named when the request fails.
 */
internal class RequestParams : Taggable {
    /**
     * Keys are query names. The whole map is replaced by callers and then added to.
     */
    var params: HashMap<String, String> = HashMap()

    override val tag: String
        get() = "RTBRequest"
}
