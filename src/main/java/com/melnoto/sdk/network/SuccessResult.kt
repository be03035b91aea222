/*
 * Wraps a parsed value of any type as the successful NetworkResult case.
 */
package com.melnoto.sdk.network

internal data class SuccessResult<T> internal constructor(val value: T) : NetworkResult() {
    override fun toString(): String = "Success(value=$value)"
}
