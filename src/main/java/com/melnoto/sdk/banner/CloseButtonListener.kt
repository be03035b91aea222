package com.melnoto.sdk.banner

/**
 * Called when a delayed close button has been shown.
 */
interface CloseButtonListener {
    fun onClick()
}
