/*
 * Performs one HTTP GET on its own thread, started from the constructor, and reports the body or
 * an error to a listener. A Timer armed for the larger of the two timeouts calls the error path.
 * That path cancels the request by interrupting the thread and disconnecting, and the cancel flag
 * then silences the exception that follows in run. Both callbacks are synchronized and clear the
 * listener, so it is invoked at most once.
 */
package com.melnoto.sdk.internal.network

import android.net.Uri
import android.util.Log

import androidx.annotation.RestrictTo

import com.melnoto.sdk.internal.helpers.RTBLogger

import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import java.util.TimerTask

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class RTBGetRequest(
    private val url: String,
    private val params: HashMap<String, String>?,
    private var listener: GetRequestListener?,
    private val connectionTimeout: Int = DEFAULT_CONNECTION_TIMEOUT,
    private val socketTimeout: Int = DEFAULT_SOCKET_TIMEOUT
): Thread(){

    private var connection: HttpURLConnection? = null
    private val timeoutTimer = Timer()
    private var canceled = false

    companion object {
        private const val DEFAULT_CONNECTION_TIMEOUT = 5000
        private const val DEFAULT_SOCKET_TIMEOUT = 10000
    }

    interface GetRequestListener {
        fun onGetRequestResponse(response: String)
        fun onGetRequestError(error: String)
    }

    override fun run() {
        try {
            this.sendRequest(params)
        } catch (e: Exception) {
            if (!this.canceled) {
                if (RTBLogger.isLoggable(Log.ERROR))
                    RTBLogger.e(this, "Error sending GET request", e)
                this.onRequestError(e.message ?: "Unknown error sending GET request")
            }
        }
    }

    /**
     * This init block comes after the field initializers, so timeoutTimer and canceled exist
     * before run starts on the new thread.
     */
    init {
        this.start()
    }

    private fun sendRequest(parameters: HashMap<String, String>?) {
        // With the defaults this is max(5000, 10000) = 10000 ms, covering the whole request rather
        // than one phase.
        val timeout = Math.max(this.connectionTimeout, this.socketTimeout).toLong()
        this.timeoutTimer.schedule(object : TimerTask() {
            override fun run() {
                if (RTBLogger.isLoggable(Log.ERROR))
                    RTBLogger.e(this@RTBGetRequest, "Request timed out.")
                this@RTBGetRequest.onRequestError("Timeout reached")
            }
        }, timeout)

        val requestUrl = this.createUrl(parameters)
        if (RTBLogger.isLoggable(Log.VERBOSE))
            RTBLogger.v(this, "Request: $requestUrl")
        val connection = requestUrl.openConnection() as HttpURLConnection
        connection.setRequestProperty("User-Agent", System.getProperty("http.agent"))
        connection.connectTimeout = this.connectionTimeout
        connection.readTimeout = this.socketTimeout
        this.connection = connection

        var responseString: String? = null
        // Only HTTP 200 reads a body; any other code, or a prior cancel, leaves responseString
        // null and ends in the "Get request failed" error.
        if (!this.isInterrupted && !this.canceled) {
            val responseCode = this.connection?.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                responseString = Utils.stringFromStream(this.connection!!.inputStream)
                if (RTBLogger.isLoggable(Log.VERBOSE))
                    RTBLogger.v(this, "Response: $responseString")
            } else if (RTBLogger.isLoggable(Log.VERBOSE))
                RTBLogger.v(this, "Get request failed, response code: $responseCode")
        }

        // Stops any pending timeout before the result is reported.
        this.timeoutTimer.cancel()
        this.connection?.disconnect()
        if (responseString == null) {
            this.onRequestError("Get request failed")
        } else
            this.onRequestResponse(responseString)
    }

    @Synchronized
    private fun onRequestError(error: String) {
        // This runs on the request thread or the timer thread; isInterrupted and canceled refer to
        // the request thread, so an error after cancel() is dropped.
        if(!isInterrupted && !canceled) {
            listener?.onGetRequestError(error)
        }
        listener = null
        cancel()
    }

    @Synchronized
    private fun onRequestResponse(responseString: String) {
        if(!isInterrupted && !canceled) {
            listener?.onGetRequestResponse(responseString)
        }
        listener = null
    }

    private fun createUrl(parameters: HashMap<String, String>?): URL {
        val uriBuilder = Uri.parse(this.url).buildUpon()
        if (parameters != null)
            // appendQueryParameter encodes each key and value, so {a: "1 2"} adds "?a=1%202";
            // HashMap iteration order decides the parameter order.
            for (key in parameters.keys) {
                val value = parameters[key]
                uriBuilder.appendQueryParameter(key, value)
            }

        val urlString = uriBuilder.build().toString()
        return URL(urlString)
    }

    /**
     * Stops the timer, interrupts the thread and drops the connection; a blocking read then fails
     * in run, which stays silent because canceled is set.
     */
    fun cancel() {
        this.canceled = true
        this.timeoutTimer.cancel()
        try {
            this.interrupt()
            this.connection?.disconnect()
        } catch (e: Exception) {
            if (RTBLogger.isLoggable(Log.ERROR))
                RTBLogger.e(this, "Failed to cancel GetRequest, exception: " + e.message)
        }
    }
}
