package com.melnoto.sdk.internal.datamodel.requestmodels

import androidx.annotation.RestrictTo
import java.io.Serializable

/**
 * Represents the source of location data.
 *
 * @param value geo type integer value.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
enum class RTBGeotype(val value: Int): Serializable {
    /**
     * The integer value is what gets encoded, so reordering the constants leaves it unchanged.
     */
    GPS(1),

    IP_ADDRESS(2),

    USER_PROVIDED(3)
}
