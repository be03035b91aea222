package com.melnoto.sdk.banner

/**
 * Hears the visibility of the video view (View.VISIBLE plays, anything else pauses).
 */
interface StateListener {
    /**
     * Receives View visibility constants, not PlayerState values.
     */
    fun setPlaybackState(visibility: Int)
}
