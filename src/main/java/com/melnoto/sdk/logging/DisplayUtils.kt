package com.melnoto.sdk.logging

import com.melnoto.sdk.internal.helpers.rtbsdk_dpToPx

/**
 * Turns banner sizes, given in dp, into pixels for the screen's density.
 */
internal object DisplayUtils {
    fun toPx(dp: Int): Int = dp.rtbsdk_dpToPx

    /**
     * Gives the same result as toPx; both use rtbsdk_dpToPx.
     */
    fun dipToPx(dp: Int): Int = toPx(dp)
}
