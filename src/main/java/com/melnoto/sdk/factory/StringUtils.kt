package com.melnoto.sdk.factory

import java.net.URLEncoder

/**
 * URL encoding of macro values.
 */
internal object StringUtils {
    /**
     * The value form-encoded as UTF-8; null for null.
     */
    fun encode(value: String?): String? = value?.let { URLEncoder.encode(it, "UTF-8") }

    /**
     * Percent-encodes every character outside the unreserved ASCII set, spaces as %20.
     */
    fun toPercentEncodedAscii(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
