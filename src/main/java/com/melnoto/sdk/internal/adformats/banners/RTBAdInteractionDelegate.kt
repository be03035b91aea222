/*
 * Callback contract for reporting a click to its implementer.
 */
package com.melnoto.sdk.internal.adformats.banners

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
interface RTBAdInteractionDelegate {
    fun didClick()

}
