package com.melnoto.sdk.helpers

import com.melnoto.sdk.banner.PlayerInfo

/**
 * Progress of one file download: reportEvent with the file's path when done.
 */
interface AdLoadListener {
    fun reportEvent(event: String?)

    /**
     * Called when a download fails; info carries the reason.
     */
    fun onError(info: PlayerInfo)

    /**
     * The fraction of bytes read, so 0.5 at the halfway point.
     */
    fun onProgress(progress: Double)
}
