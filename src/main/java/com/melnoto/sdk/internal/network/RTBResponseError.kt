/*
 * Pairs an error category with a free-text description of the specific failure.
 */
package com.melnoto.sdk.internal.network

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX

@RestrictTo(LIBRARY_GROUP_PREFIX)
data class RTBResponseError(
  val rtbResponseError: RTBResponseErrorEnum,
  val errorDescription: String
)
