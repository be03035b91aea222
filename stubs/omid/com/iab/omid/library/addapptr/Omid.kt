// Stand-in for the IAB Open Measurement SDK, which cannot be had here: only the members the SDK calls.
// It keeps the activation state and the time of the last activity; it measures nothing.
package com.iab.omid.library.addapptr

import android.content.Context

object Omid {
    var isActive = false
        private set
    var lastActivity = 0L
        private set

    @JvmStatic
    fun activate(context: Context) {
        isActive = true
    }

    @JvmStatic
    fun updateLastActivity() {
        lastActivity = System.currentTimeMillis()
    }
}

/** Puts the measurement script into a creative's HTML, as the first element of its head. */
object ScriptInjector {
    @JvmStatic
    fun injectScriptContentIntoHtml(script: String?, html: String): String {
        val tag = "<script type=\"text/javascript\">$script</script>"
        val head = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(html)
        return if (head != null) {
            html.substring(0, head.range.last + 1) + tag + html.substring(head.range.last + 1)
        } else {
            tag + html
        }
    }
}
