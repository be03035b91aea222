/*
 * Converts between dp and pixels using the system display density, truncating: at density 2.5, 10
 * dp gives 25 px.
 */
package com.melnoto.sdk.internal.helpers

import android.content.res.Resources

val Int.rtbsdk_dpToPx: Int
    get() {
        return (this * Resources.getSystem().displayMetrics.density).toInt()
    }

val Int.rtbsdk_pxToDP: Int
    get() {
        return (this / Resources.getSystem().displayMetrics.density).toInt()
    }
