/*
 * Fetches the media file of a parsed VAST ad into the SDK's cache folder, or, when streaming,
 * passes its remote URL on untouched. cache and load both check for a first media URL and then
 * download it on a worker thread. After the video is written, a static end card's image is fetched
 * into the same folder. The listener then gets the local video path, the end card if it can be
 * shown, and the image path. Download failures go to an AdLoadListenerImpl wrapping this object,
 * not straight to listener.
 */
package com.melnoto.sdk.helpers

import android.content.Context
import com.melnoto.sdk.banner.PlayerInfo
import com.melnoto.sdk.cache.FileCache
import com.melnoto.sdk.l0.ErrorCode
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.model.ContentType
import com.melnoto.sdk.vast.VastAdData
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

/**
 * Caches the media file of a parsed VAST ad in the SDK's file cache (or hands its URL on for
 * streaming) and reports to the listener.
 */
class AdRequestContext(
    private val context: Context,
    private val adParams: VastAdData,
    var listener: EventReporter?
) {
    val logTag = LogTag { "AdRequestContext" }
    /**
     * The counter is shared, so ids run 1, 2, 3 across all instances in the process.
     */
    val requestId = nextRequestId.incrementAndGet()

    /**
     * One more try after a failed download.
     */
    var retriesLeft = 1

    /**
     * The cached video and end card files; released when the ad expires.
     */
    var videoFile: CacheState? = null
    var endCardFile: CacheState? = null

    fun cache() = load()

    fun stream() {
        val url = adParams.videoFileUrls.firstOrNull()
        if (url == null) {
            listener?.onCacheError(PlayerInfo("No media file to stream"))
        } else {
            // The remote URL takes the place of the video path; no end card or image is passed and
            // nothing is downloaded.
            listener?.onCacheSuccess(url, null, null)
        }
    }

    /**
     * Downloads the first media file on a worker thread.
     */
    fun load() {
        val url = adParams.videoFileUrls.firstOrNull()
        // With no media URL, the error is reported at once and no worker task starts.
        if (url == null) {
            listener?.onCacheError(PlayerInfo("No media file to cache"))
            return
        }
        val loadListener = AdLoadListenerImpl(this, null)
        AsyncExecutor.executor.execute { download(url, loadListener) }
    }

    private fun download(url: String, loadListener: AdLoadListener) {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            val code = connection.responseCode
            // Integer division keeps only 2xx answers: 204 / 100 is 2, but 304 / 100 is 3, so the
            // download stops here before any file is made.
            if (code / 100 != 2) {
                loadListener.onError(PlayerInfo("Media file request failed with code: $code, url: $url"))
                return
            }
            // This is -1 when the server sends no length, and then no progress is reported; with 8
            // MB in total, 2 MB written reports 0.25.
            val total = connection.contentLengthLong
            val dir = FileCache.cacheDir(context) ?: throw IOException("No cache folder")
            // The same URL always yields the same name, so downloading it again overwrites the
            // earlier file.
            val file = File(dir, "video_" + Integer.toHexString(url.hashCode()))
            connection.inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(8192)
                    var done = 0L
                    var n = input.read(buffer)
                    while (n >= 0) {
                        output.write(buffer, 0, n)
                        done += n
                        if (total > 0) loadListener.onProgress(done.toDouble() / total)
                        n = input.read(buffer)
                    }
                }
            }
            // Set only once the whole body has been written.
            videoFile = CacheState(file)
            RtbLog.d(logTag) { "Media file cached: ${file.path}" }
            // The image of a static end card is cached beside the video; an ad whose image cannot be
            // had shows no end card.
            val endCard = adParams.endCard
            if (endCard?.type == ContentType.STATIC_RESOURCE) {
                endCardFile = cacheImage(endCard.content, dir)
                if (endCardFile == null) ErrorLogManager.logError(ErrorCode.COMPANION)
            }
            // A missing end card stays null, a non-static one passes through, and a static one
            // passes only if its image was cached.
            val shown = endCard.takeIf { it?.type != ContentType.STATIC_RESOURCE || endCardFile != null }
            listener?.onCacheSuccess(file.absolutePath, shown, endCardFile?.file?.absolutePath)
        } catch (e: Exception) {
            // Any exception, including the missing cache folder thrown above, is reported as a
            // download failure.
            loadListener.onError(PlayerInfo("Media file download failed: ${e.message}"))
        } finally {
            // Runs on every path, including the early return for a non-2xx code.
            connection?.disconnect()
        }
    }

    private fun cacheImage(url: String, dir: File): CacheState? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            // A non-2xx code is thrown so that it ends in the same null result as a network error.
            if (connection.responseCode / 100 != 2) throw IOException("code ${connection.responseCode}")
            val file = File(dir, "endcard_" + Integer.toHexString(url.hashCode()))
            connection.inputStream.use { input -> FileOutputStream(file).use { input.copyTo(it) } }
            CacheState(file)
        } catch (e: Exception) {
            RtbLog.e(logTag) { "End card image download failed: ${e.message}, url: $url" }
            null
        } finally {
            connection?.disconnect()
        }
    }

    private companion object {
        val nextRequestId = AtomicInteger()
    }
}

/**
 * A cached file of an ad; release() deletes it.
 */
class CacheState(val file: File) {
    fun release() {
        file.delete()
    }
}
