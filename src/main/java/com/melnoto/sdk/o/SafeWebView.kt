/*
 * Base WebView that turns off file and content access, enables remote debugging only for
 * debuggable apps, silences JavaScript dialogs and detaches itself from its parent when destroyed.
 */
package com.melnoto.sdk.o

import android.content.Context
import android.content.pm.ApplicationInfo
import android.view.ViewGroup
import android.webkit.WebView

/**
 * A null context, or a null application context, throws at construction; the view is always built
 * on the application context.
 */
internal abstract class SafeWebView(context: Context?) :
    WebView(context!!.applicationContext!!, null) {

    init {

        this.settings.allowFileAccess = false
        this.settings.allowContentAccess = false
        this.settings.allowFileAccessFromFileURLs = false
        this.settings.allowUniversalAccessFromFileURLs = false

        // remote debugging only for debuggable builds
        if (0 != this.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) {
            setWebContentsDebuggingEnabled(true)
        }

        webChromeClient = SilentChromeClient()
    }

    override
    fun destroy() {
        // detach from the parent before destroying
        if (parent != null && parent is ViewGroup) {
            (parent as ViewGroup).removeView(this)
        }
        this.removeAllViews()
        super.destroy()
    }
}
