package com.melnoto.sdk.internal.datamodel.requestmodels

import androidx.annotation.RestrictTo
import java.io.Serializable

/**
 * Represents whether the app is free or paid.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
enum class RTBAppPaidStatus(val value: Int): Serializable {
    /**
     * Encoded as its integer: 0 for free, 1 for paid.
     */
    FREE(0),

    PAID(1);
}
