package com.melnoto.sdk.image

import com.melnoto.sdk.activity.AdContext

/**
 * Listener of the close button: the activity it closes.
 */
interface CloseListener {
    /**
     * Implementers expose the AdContext that a close action acts on.
     */
    val adContext: AdContext
}
