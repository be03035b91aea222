package com.melnoto.sdk.internal.datamodel.requestmodels

import androidx.annotation.RestrictTo
import java.io.Serializable

/**
 * Represents the supported ad formats.
 *
 * @param value The string value used for each ad format.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
enum class RTBAdFormat(val value: String): Serializable {
    /**
     * The one-letter code is what gets encoded. Renaming or reordering constants does not change
     * it.
     */
    VIDEO("v"),

    BANNER("b"),

    NATIVE("n")
}
