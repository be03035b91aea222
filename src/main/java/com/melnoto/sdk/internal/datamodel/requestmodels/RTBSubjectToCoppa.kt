package com.melnoto.sdk.internal.datamodel.requestmodels

import androidx.annotation.RestrictTo
import java.io.Serializable

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
enum class RTBSubjectToCoppa(val value: Int): Serializable {
    /**
     * SUBJECT_TO_COPPA is declared first but has value 1, so ordinal and value differ. Always
     * encode value.
     */
    SUBJECT_TO_COPPA(1),

    NOTSUBJECT_TO_COPPA(0)
}
