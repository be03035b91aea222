package com.melnoto.sdk.network

import android.util.Log
import com.melnoto.sdk.util.Logger
import java.util.TimerTask

/**
 * Fails a GET request that has not finished when its timer fires.
 */
internal class TimeoutTask(private val request: GetRequest) : TimerTask() {
    /**
     * Runs on the Timer's thread. fail is synchronized against the request thread.
     */
    override fun run() {
        if (Logger.isLoggable(Log.ERROR)) {
            Logger.printChunked(Log.ERROR, Logger.tagMessage(request, "Request timed out."))
        }
        request.fail("Timeout reached")
    }
}
