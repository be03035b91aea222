/*
 * Performs one HTTP GET on its own thread, which starts as soon as the object is constructed. The
 * result reaches the listener's callback as either a FailureResult or a SuccessResult holding the
 * listener's parser output. A timer task bounds the request. fail also serves as the cancel path:
 * it marks the request cancelled, drops the listener, interrupts the thread and disconnects.
 * execute's delivery block and fail both lock the instance and clear the listener after reporting,
 * which keeps later calls from reporting again.
 */
package com.melnoto.sdk.network

import android.net.Uri
import android.util.Log
import com.melnoto.sdk.util.Logger
import com.melnoto.sdk.util.Taggable
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import kotlin.math.max
import org.json.JSONException
import org.json.JSONObject

internal class GetRequest(
    private val url: String,
    private val params: HashMap<String, String>?,
    listener: RequestListener,
    private val connectTimeoutMs: Int = 5000,
    private val readTimeoutMs: Int = 10000
) :
    Thread(), Taggable {
    private var connection: HttpURLConnection? = null
    private val timeoutTimer = Timer()
    private var listener: RequestListener? = null
    private var cancelled = false

    init {
        this.listener = listener
        this.start()
    }

    public override fun run() {
        try {
            execute(params)
        } catch (ex: Exception) {
            // A cancelled request ends quietly here, since the interrupt and disconnect done in
            // fail can themselves make execute throw.
            if (!this.cancelled) {
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.printChunked(
                        Log.ERROR, Logger.tagMessage(this, "Error sending GET request") + """
                        
                        ${Log.getStackTraceString(ex)}
                        """.trimIndent())
                }
                fail(ex.message ?: "Unknown error sending GET request")
            }
        }
    }

    override val tag: String
        get() = "RTBGetRequest"

    fun execute(params: HashMap<String, String>?) {
        // The timeout task is scheduled after the larger of the two limits, not their sum. With
        // the defaults of 5000 and 10000 ms, it fires at 10000 ms.
        val maxTime = max(connectTimeoutMs, readTimeoutMs).toLong()
        timeoutTimer.schedule(TimeoutTask(this), maxTime)

        val builder = Uri.parse(url).buildUpon()
        // Each params entry becomes a query parameter appended to any query the url already has. A
        // null map adds nothing.
        params?.let {
            for (key in it.keys) {
                val value = it[key]
                builder.appendQueryParameter(key, value)
            }
        }

        val requestUrl = builder.build().toString()
        val url = URL(requestUrl)

        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.printChunked(Log.VERBOSE, Logger.tagMessage(this, "Request: $url"))
        }

        val connection = url.openConnection() as HttpURLConnection
        connection.setRequestProperty("User-Agent", System.getProperty("http.agent"))

        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = readTimeoutMs
        this.connection = connection

        var response: String? = null
        // If the request was cancelled or interrupted before this point, nothing is read and
        // response stays null.
        if (!this.isInterrupted && !cancelled) {
            val code = this.connection?.responseCode
            // Any status other than 200, including other 2xx codes, leaves response null and ends
            // in fail below.
            if (code != HttpURLConnection.HTTP_OK) {
                if (Logger.isLoggable(Log.VERBOSE)) {
                    Logger.printChunked(Log.VERBOSE, Logger.tagMessage(this, "Get request failed, response code: $code"))
                }
            } else {
                val stream = this.connection!!.inputStream
                val reader = BufferedReader(InputStreamReader(stream))
                val responseBuilder = StringBuilder()
                val buffer = CharArray(256)

                var charsRead = reader.read(buffer, 0, buffer.size)
                while (charsRead != -1) {
                    responseBuilder.appendRange(buffer, 0, charsRead)
                    charsRead = reader.read(buffer, 0, buffer.size)
                }
                reader.close()
                response = responseBuilder.toString()

                if (Logger.isLoggable(Log.VERBOSE)) {
                    Logger.printChunked(Log.VERBOSE, Logger.tagMessage(this, "Response: $response"))
                }
            }
        }

        // The timer and connection are released on both the success and failure paths, before any
        // result is delivered.
        timeoutTimer.cancel()
        this.connection?.disconnect()

        if (response == null) {
            fail("Get request failed")
        } else synchronized(this) {
            val requestListener = listener
            if (!this.isInterrupted && !cancelled && requestListener != null) {
                // A missing or unparsable "error" key means the response is an ad
                val errorMessage = try {
                    val rootJSONObject = JSONObject(response)
                    rootJSONObject.getString("error")
                } catch (_: JSONException) {
                    null
                }
                // A JSON body with an error string is reported as a FailureResult carrying that
                // text and the UNKNOWN code. The parser is never run on such a body.
                if (errorMessage != null) {
                    val owner = requestListener.owner
                    if (Logger.isLoggable(Log.ERROR)) {
                        Logger.printChunked(
                            Log.ERROR,
                            Logger.tagMessage(owner, errorMessage)
                        )
                    }
                    val result = FailureResult(RtbResponseError(errorMessage))
                    requestListener.callback.invoke(result)
                } else {
                    val result = SuccessResult(
                        requestListener.parser.parse(response)
                    )
                    requestListener.callback.invoke(result)
                }
            }
            // The listener is cleared even when nothing was reported, so a later fail call finds
            // no listener and stays silent.
            listener = null
        }
    }

    @Synchronized
    fun fail(error: String) {
        val requestListener = listener
        if (!this.isInterrupted && !cancelled && requestListener != null) {
            val result = FailureResult(RtbResponseError(error))
            requestListener.callback.invoke(result)
        }
        listener = null
        cancelled = true

        timeoutTimer.cancel()
        try {
            interrupt()

            connection?.disconnect()
        } catch (e: Exception) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.printChunked(
                    Log.ERROR,
                    (Logger.tagMessage(this, "Failed to cancel GetRequest, exception: " + e.message))
                )
            }
        }
    }
}
