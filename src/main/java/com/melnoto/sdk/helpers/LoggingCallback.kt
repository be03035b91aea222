/*
 * A response listener that only writes the outcome of a request to the Android debug log.
 */
package com.melnoto.sdk.helpers

import android.util.Log
import com.melnoto.sdk.callback.ResponseListener

internal class LoggingCallback : ResponseListener {
    override fun onSuccess(response: String?) {
        Log.d("onSuccess", response!!)
    }

    override fun onFailure(e: Throwable?) {
        Log.d("onFailure", e.toString())
    }
}
