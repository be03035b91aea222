package com.melnoto.sdk.mraid

/**
 * Process-wide MRAID state set up by SdkInitializer: the viewport and whether setup is done.
 */
internal object MraidSettings {
    /**
     * Both start unset, and nothing in this object resets them.
     */
    var viewportSetup: ViewportSetup? = null
    var ready = false
}
