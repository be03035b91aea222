package com.melnoto.sdk.internal.datamodel.requestmodels

import androidx.annotation.RestrictTo
import java.io.Serializable

/**
 * Represents support for Javascript.
 *
 * @param value 1 when Javascript is supported, 0
 * in any other case.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
enum class RTBJsSupport(val value: Int): Serializable {
    /**
     * Use value rather than ordinal when encoding. The two match here only because of declaration
     * order.
     */
    NOT_SUPPORTED(0),

    SUPPORTED(1)
}
