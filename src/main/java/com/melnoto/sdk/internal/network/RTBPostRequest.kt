/*
 * Sends a UTF-8 POST body on its own background thread and reports the outcome to an optional
 * listener. run calls sendRequest, which opens the connection, writes the body and checks for HTTP
 * 200. Only when a listener is given does it read the response into a string and pass it to
 * onRequestSuccessful. A non-200 code or any caught exception reaches the listener through
 * onRequestFailed, and any opened connection is disconnected in the finally block.
 */
package com.melnoto.sdk.internal.network

import android.util.Log
import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX
import com.melnoto.sdk.internal.helpers.RTBLogger
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

@RestrictTo(LIBRARY_GROUP_PREFIX)
internal class RTBPostRequest(
  private val url: String,
  private val body: String,
  private val listener: RequestListener? = null
): Thread() {
  private var urlConnection: HttpURLConnection? = null

  /**
   * The request begins as soon as the constructor runs, so creating the object is the whole call.
   */
  init {
    start()
  }

  override fun run() {
    try {
      sendRequest(body)
    } catch (e: Exception) {
      if (RTBLogger.isLoggable(Log.ERROR)) {
        RTBLogger.e(this, "Error sending POST request.", e)
      }
      // Errors from URL parsing, connecting, writing or reading the response all reach the
      // listener here as a message-only reason.
      listener?.onRequestFailed("Exception: ${e.message}")
    } finally {
      urlConnection?.disconnect()
    }
  }

  @Throws(IOException::class)
  private fun sendRequest(body: String) {
    val requestUrl = URL(url)

    // The connection is stored before the body is written, so a failed write is still disconnected
    urlConnection = requestUrl.openConnection() as HttpURLConnection
    urlConnection?.apply {
      requestMethod = "POST"
      doOutput = true

      // Input is requested only when a listener will consume the response body.
      if (listener != null) {
        doInput = true
      }

      setRequestProperty("User-Agent", System.getProperty("http.agent"))

      val outputInBytes: ByteArray = body.toByteArray(Charset.forName("UTF-8"))
      val os: OutputStream = outputStream
      os.use {
        os.write(outputInBytes)
        os.flush()
      }
    }

    val responseCode: Int? = urlConnection?.responseCode

    // Any code other than 200 counts as a failure, so a 204 or 201 is reported through
    // onRequestFailed as, for example, "Response code 204".
    if (responseCode != HttpURLConnection.HTTP_OK) {
      if (RTBLogger.isLoggable(Log.VERBOSE)) {
        RTBLogger.v(this, "Post request failed, response code: $responseCode")
      }

      listener?.onRequestFailed("Response code $responseCode")
      return
    }

    if (RTBLogger.isLoggable(Log.VERBOSE)) {
      RTBLogger.v(this, "Post request sent successfully")
    }

    if (listener != null) {
      urlConnection?.let {
        // The body is read only after a 200, and a read error is thrown up to run, which reports
        // it as a failure.
        val response: String = Utils.stringFromStream(it.inputStream)
        listener.onRequestSuccessful(response)
      }
    }
  }

  interface RequestListener {
    fun onRequestSuccessful(response: String)
    fun onRequestFailed(reason: String)
  }
}
