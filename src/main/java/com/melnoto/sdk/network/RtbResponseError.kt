/*
 * Pairs an error code with a text description. The one-argument constructor sets the code to
 * UNKNOWN for errors known only by their message.
 */
package com.melnoto.sdk.network

import com.melnoto.sdk.internal.network.RTBResponseErrorEnum as RtbResponseErrorCode

internal data class RtbResponseError(
    val rtbResponseError: RtbResponseErrorCode,
    val errorDescription: String
) {
    constructor(errorDescription: String) : this(RtbResponseErrorCode.UNKNOWN, errorDescription)

    override fun toString(): String =
        "RTBResponseError(rtbResponseError=$rtbResponseError, errorDescription=$errorDescription)"
}
