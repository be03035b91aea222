/*
 * Lists the error categories, each with a fixed readable label that is separate from the per-error
 * description in RTBResponseError.
 */
package com.melnoto.sdk.internal.network

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX

@RestrictTo(LIBRARY_GROUP_PREFIX)
enum class RTBResponseErrorEnum(val errorDescription: String) {
  INVALID_ENDPOINT("Invalid Endpoint"),
  INVALID_RESPONSE("Invalid Response"),
  SERVER_ERROR("Server Error"),
  INVALID_STATUS_CODE("Invalid Status Code"),
  UNKNOWN("Unknown Error")
}
