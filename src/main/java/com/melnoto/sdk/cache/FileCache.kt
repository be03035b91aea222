package com.melnoto.sdk.cache

import android.content.Context
import com.melnoto.sdk.logging.LogTag
import java.io.File

/**
 * The SDK's folder for downloaded ad files, inside the app's cache folder.
 */
internal object FileCache {
    val logTag = LogTag { "FileCache" }

    /** The cache folder, made when missing; null when it cannot be made. */
    fun cacheDir(context: Context): File? {
        // A named subfolder keeps SDK files apart from the app's own cache files.
        val dir = File(context.cacheDir, "rtbsdk")
        // mkdirs also makes missing parents; it returns false when a plain file already has that
        // name.
        return if (dir.isDirectory || dir.mkdirs()) dir else null
    }
}
