package com.melnoto.sdk.mraid

/**
 * Process-wide MRAID state set up by SdkInitializer: the viewport and whether setup is done.
 */
internal object MraidSettings {
    private var viewportSetup: ViewportSetup? = null
    private var ready = false

    fun getViewportSetup(): ViewportSetup? = viewportSetup

    fun setViewportSetup(setup: ViewportSetup) {
        viewportSetup = setup
    }

    fun setReady(ready: Boolean) {
        this.ready = ready
    }
}
