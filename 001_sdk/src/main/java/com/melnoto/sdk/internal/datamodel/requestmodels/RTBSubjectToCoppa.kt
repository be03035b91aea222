package com.melnoto.sdk.internal.datamodel.requestmodels

import androidx.annotation.RestrictTo
import java.io.Serializable

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
enum class RTBSubjectToCoppa(val value: Int): Serializable {
    /**
     * Ordinal and value coincide here. Encode value so the output does not depend on declaration
     * order.
     */
    SUBJECT_TO_COPPA(0),

    NOTSUBJECT_TO_COPPA(1)
}
