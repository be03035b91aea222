/*
 * Serializable string map seeded with the given url under key "url"; getValue returns null for
 * absent keys.
 */
package com.melnoto.sdk.model

import java.io.Serializable

internal class AdFieldMap(url: String?) : Serializable {

    val fields = HashMap<String, String?>()

    init {
        fields["url"] = url
    }

    fun getValue(field: String): String? = fields[field]
}
