/*
 * Downloads an image over HTTP on the calling thread and decodes it into a Bitmap. It returns null
 * when the URL is malformed, the request fails or decoding yields nothing.
 */
package com.melnoto.sdk.helpers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

internal abstract class BitmapDownloader private constructor() {
    companion object {
        fun downloadBitmap(urlString: String): Bitmap? {
            var res: Bitmap? = null
            var url: URL? = null
            try {
                url = URL(urlString)
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }
            if (null == url) {
                // Malformed input ends here with null.
                return null
            }
            var conn: HttpURLConnection? = null
            try {
                conn = url.openConnection() as HttpURLConnection
                conn.connect()
                val stream: InputStream = conn.inputStream
                val bufInStream = BufferedInputStream(stream)
                // use closes the buffered stream after decoding, even if decodeStream throws.
                res = bufInStream.use { BitmapFactory.decodeStream(it) }
                return res
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // This runs after the return above too, so the connection is released on success
                // and on IOException.
                conn?.disconnect()
            }
            return res
        }
    }

}
