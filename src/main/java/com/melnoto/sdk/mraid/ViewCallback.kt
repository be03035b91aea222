package com.melnoto.sdk.mraid

/**
 * What an AdViewController tells its owner. Every method has an empty default, so an owner
 * overrides only the events it acts on.
 */
interface ViewCallback {
    /** The creative's page has finished loading. */
    fun onLoaded() {}

    /** The view could not be made (no WebView). */
    fun onFailed() {}

    /** The WebView's renderer died; the view cannot show anything any more. */
    fun onRenderProcessGone() {}

    /** The ad was seen on screen for the first time. */
    fun onShown() {}

    /** The creative (mraid.close(), the close region or the auto close) closed the ad. */
    fun onDismissed() {}

    /** The view was destroyed. */
    fun onCleared() {}
}
