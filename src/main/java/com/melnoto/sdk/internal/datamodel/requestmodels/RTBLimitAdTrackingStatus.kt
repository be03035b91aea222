package com.melnoto.sdk.internal.datamodel.requestmodels

import androidx.annotation.RestrictTo
import java.io.Serializable

/**
 * Represents the status of the limit ad tracking flag.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
enum class RTBLimitAdTrackingStatus(val value: Int): Serializable {
    /**
     * LIMITED is declared first but has value 1, so ordinal and value differ. Always encode value.
     */
    LIMITED(1),

    NOT_LIMITED(0),
}
