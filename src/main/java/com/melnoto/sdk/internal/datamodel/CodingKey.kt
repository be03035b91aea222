package com.melnoto.sdk.internal.datamodel

import androidx.annotation.RestrictTo
import java.io.Serializable

/**
 * Used to achieve the possibility of declaratively encoding
 * a key that is not the native name of a variable.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun interface CodingKey: Serializable {

    /**
     * Declared as a fun interface so a lambda can supply the key.
     */
    fun key(): String?
}
