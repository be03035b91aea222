/*
 * Reads a whole response stream into one string using the platform default charset, then closes
 * the reader.
 */
package com.melnoto.sdk.internal.network

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

@RestrictTo(LIBRARY_GROUP_PREFIX)
internal object Utils {
  @Throws(IOException::class)
  fun stringFromStream(responseStream: InputStream): String {
    val input = BufferedReader(InputStreamReader(responseStream))
    val response = StringBuilder()
    val buffer = CharArray(256)
    var len = 0
    // Each read returns at most 256 chars, so a 600-char body is appended as 256, 256 and 88
    // before -1 ends the loop.
    while (input.read(buffer, 0, buffer.size).also({ len = it }) != -1) {
      response.append(buffer, 0, len)
    }

    input.close()
    return response.toString()
  }
}
