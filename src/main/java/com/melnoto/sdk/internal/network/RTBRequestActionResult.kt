/*
 * Holds an outcome as either a Success with a value or an Error with an RTBResponseError; Error
 * uses Nothing, so it fits any result type.
 */
package com.melnoto.sdk.internal.network

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX

@RestrictTo(LIBRARY_GROUP_PREFIX)
sealed class RTBRequestActionResult<out T> {
  data class Success<out T>(val value: T) : RTBRequestActionResult<T>()
  data class Error(var responseError: RTBResponseError) : RTBRequestActionResult<Nothing>()
}
