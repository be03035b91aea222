/*
 * Lets thread() run ConsentHelper.fetchAdvertisingId off the calling thread.
 */
package com.melnoto.sdk.consent

import android.content.Context

internal class AdvertisingIdTask(private val context: Context) : () -> Unit {
    override fun invoke() {
        ConsentHelper.fetchAdvertisingId(context)
    }
}
