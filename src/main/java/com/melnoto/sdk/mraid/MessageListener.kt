package com.melnoto.sdk.mraid

/**
 * Gets the URLs the creative opens (mraid.open, mraid.playVideo or a followed link), decoded. A
 * controller with a MessageListener leaves opening them to it.
 */
fun interface MessageListener {
    /**
     * message is the decoded URL.
     */
    fun onMessage(message: String)
}
