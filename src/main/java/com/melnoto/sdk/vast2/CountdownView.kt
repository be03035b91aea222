package com.melnoto.sdk.vast2

import android.content.Context
import android.graphics.Color
import android.widget.TextView

/**
 * The seconds left until the ad may be closed.
 */
internal class CountdownView(context: Context) : TextView(context) {
    init {
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.DKGRAY)
    }

    fun update(done: Long, total: Long) {
        // Rounds up to whole seconds: 4001 ms left shows 5, 4000 shows 4, and any overrun shows 0.
        text = ((total - done + 999) / 1000).coerceAtLeast(0).toString()
    }
}
