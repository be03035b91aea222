/*
 * Runs HTTP GET or POST requests on a 16-thread pool and reports each result to a
 * ResponseListener, either directly on the worker thread or posted to the main thread. It also
 * keeps failed retryable requests for later. fetch checks connectivity and hands off to execute,
 * which calls doHttpRequest and then, at the end of every call, processes the retry deques under
 * retryBatch's lock. Failures wait in retryQueue and are moved into retryBatch, where drainQueued
 * either defers each one back into the queue or submits runQueued to send it again. Retries
 * therefore only advance when another request passes through execute.
 */
package com.melnoto.sdk.callback

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.Executors

/*
 * This is the class that performs the actual work of fetching HTTP resources
 * and retrying failed requests later.
 */
internal abstract class HttpRequester {

    companion object {

        /**
         * Failed requests waiting for the next batch; every add here and the move into retryBatch
         * happen while holding retryBatch's monitor.
         */
        private val retryQueue = ArrayDeque<PendingRequest>()
        /**
         * Filled from retryQueue and cleared again within the same synchronized block in execute.
         */
        private val retryBatch = ArrayDeque<PendingRequest>()
        /**
         * Runs all first attempts and retries; at most 16 run at once and the rest wait in the
         * pool's queue.
         */
        private val executor = Executors.newFixedThreadPool(16)
        /**
         * Lets execute deliver async callbacks on the main thread.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Only Wi-Fi or mobile connections count as online; otherwise the callback fails at once
         * with a JSON-shaped error and nothing is queued. The retryable flag is passed on to execute.
         */
        fun fetch(context: Context?, url: String, headers: HashMap<String, String>?, async: Boolean, retryable: Boolean, callback: ResponseListener?) {

            // A null context leaves netInfo null, which counts as offline, so the callback gets
            // the failure.
            var netInfo: NetworkInfo? = null
            if (context != null) {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                netInfo = cm.activeNetworkInfo
            }
            if (netInfo != null && netInfo.isConnected && (netInfo.type == ConnectivityManager.TYPE_WIFI || netInfo.type == ConnectivityManager.TYPE_MOBILE)) {
                // The body is null here, so doHttpRequest sends a GET.
                executor.submit { execute(url, headers, null, retryable, async, callback, context) }

            } else {
                callback?.onFailure(Exception("{\"status\": \"error\", \"error_message\": \"Unable to connect to URL. No network connection.\"}"))
            }
        }

        /**
         * Runs only inside execute's synchronized(retryBatch) block, so its plain adds to
         * retryQueue still happen under that lock. An item whose delay is above zero is deferred
         * and requeued. An item at zero or below is submitted when Wi-Fi or mobile is connected
         * and is otherwise requeued unchanged.
         */
        private fun drainQueued(context: Context?, pendingItem: PendingRequest?) {
            if (pendingItem != null) {
                var shouldRetry: Boolean
                synchronized(pendingItem) {
                    shouldRetry = pendingItem.delay <= 0
                }
                if (!shouldRetry) {
                    pendingItem.defer()
                    retryQueue.add(pendingItem)
                } else {
                    var netInfo: NetworkInfo? = null
                    if (context != null) {
                        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        netInfo = cm.activeNetworkInfo
                    }
                    if (netInfo != null && netInfo.isConnected && (netInfo.type == ConnectivityManager.TYPE_WIFI || netInfo.type == ConnectivityManager.TYPE_MOBILE)) {
                        executor.submit { runQueued(pendingItem) }
                    } else {
                        // Offline, the request waits in the queue for a later round.
                        retryQueue.add(pendingItem)
                    }
                }
            }
        }

        private fun runQueued(pendingItem: PendingRequest) {
            synchronized(pendingItem) {
                // Delay grows linearly with attempts: with attempts at 3, delay becomes 6 and
                // attempts becomes 4. The update takes the item's lock because drainQueued reads
                // delay under the same lock.
                pendingItem.delay = 2 * pendingItem.attempts
                pendingItem.attempts += 1
            }

            val response = doHttpRequest(pendingItem.url, pendingItem.body, pendingItem.headers)

            // Only a failure is requeued, and only while the item is not expired and still has a
            // URL; a success simply drops the item.
            if (response.exception != null && !pendingItem.isExpired() && !TextUtils.isEmpty(pendingItem.url)) {
                synchronized(retryBatch) { retryQueue.add(pendingItem) }
            }

        }

        /**
         * With async true, onSuccess or onFailure is posted to the main thread; otherwise it runs
         * on the calling worker thread. onComplete is always called directly here, so in async
         * mode it can run before the posted callback.
         */
        protected fun execute(url: String, headers: Map<String, String>?, body: String?, retryable: Boolean, async: Boolean, callback: ResponseListener?, context: Context?) {

            val ret = doHttpRequest(url, body, headers)
            if (ret.exception != null) {

                // Since this network call has failed, store it to be retried later.
                if (retryable && !TextUtils.isEmpty(url)) {
                    val pendingItem = PendingRequest(url, body, headers)
                    synchronized(retryBatch) { retryQueue.add(pendingItem) }
                }

                if (async) {
                    mainHandler.post { notifyFailure(callback, ret) }
                } else {
                    callback?.onFailure(ret.exception)
                }

            } else {
                if (async) {
                    mainHandler.post { notifySuccess(callback, ret) }
                } else {
                    callback?.onSuccess(ret.response)
                }
            }
            callback?.onComplete()

            // The two deques are shared by all worker threads and guarded by retryBatch's lock.
            synchronized(retryBatch) {
                // Once the previous retry batch is done, move the queued failures into a new batch.
                if (retryBatch.isEmpty() && !retryQueue.isEmpty()) {

                    retryBatch.addAll(retryQueue)
                    retryQueue.clear()
                }

                if (!retryBatch.isEmpty()) {

                    for (item in retryBatch) {
                        drainQueued(context, item)
                    }

                    // The batch is cleared even for items that drainQueued put back into
                    // retryQueue, so those are only picked up by a later batch.
                    retryBatch.clear()
                }
            }
        }

        /**
         * Defaults to GET and switches to POST when the body is non-empty. Any exception,
         * including a 10-second connect or read timeout, is stored in ret.exception rather than
         * thrown, and the connection is disconnected in every case.
         */
        private fun doHttpRequest(url: String, body: String?, headers: Map<String, String>?): HttpResponse {

            var connection: HttpURLConnection? = null
            val ret = HttpResponse()
            try {
                connection = URL(url).openConnection() as HttpURLConnection
                connection.readTimeout = 10000
                connection.connectTimeout = 10000
                connection.instanceFollowRedirects = true
                connection.requestMethod = "GET"

                if (headers != null) {
                    for ((key, value) in headers) {
                        connection.addRequestProperty(key, value)
                    }
                }

                if (!TextUtils.isEmpty(body)) {
                    connection.doOutput = true
                    connection.requestMethod = "POST"

                    val outputStream = DataOutputStream(connection.outputStream)
                    // writeBytes keeps only the low eight bits of each char, so the body goes out
                    // as one byte per char.
                    outputStream.writeBytes(body!!)
                    outputStream.flush()
                    outputStream.close()
                }

                val responseCode = connection.responseCode
                ret.responseCode = responseCode
                Log.d("Response Code: ", "" + ret.responseCode + " url: " + url)
                // Integer division keeps the hundreds digit: 204 gives 2 and counts as success,
                // while 404 gives 4 and becomes an exception carrying the code and URL.
                if (responseCode / 100 == 2) {
                    val inputStream = connection.inputStream
                    ret.response = readStream(inputStream)
                    inputStream.close()
                    connection.headerFields?.apply {
                        if (!isEmpty()) {
                            HashMap(this)
                        }
                    }
                } else {
                    ret.exception = Exception(String.format(Locale.ENGLISH, "Network request failed with code: %1\$s, url: %2\$s", responseCode, url))
                }
            } catch (e: Exception) {
                ret.exception = e
            } finally {
                connection?.disconnect()
            }

            return ret
        }

        /**
         * Both notifiers run on the main thread through mainHandler.post, and a null callback is
         * ignored.
         */
        private fun notifySuccess(callback: ResponseListener?, ret: HttpResponse) {
            callback?.onSuccess(ret.response)
        }

        private fun notifyFailure(callback: ResponseListener?, ret: HttpResponse) {
            callback?.onFailure(ret.exception)
        }

        /**
         * Copies the stream in 4096-byte chunks (1 shl 12) until read returns -1, then decodes the
         * collected bytes as UTF-8; the caller closes the stream.
         */
        private fun readStream(stream: InputStream): String {
            val byteStream = ByteArrayOutputStream(1 shl 12)
            val buffer = ByteArray(1 shl 12)
            var ch: Int

            ch = stream.read(buffer)
            while (-1 != ch) {
                byteStream.write(buffer, 0, ch)
                ch = stream.read(buffer)
            }

            return byteStream.toString("UTF-8")
        }

    }
}
