/*
 * Wraps the Open Measurement SDK for the ad views. It builds one partner at object init, loads the
 * measurement script from the app's assets, injects that script into ad HTML and opens HTML
 * display ad sessions on a WebView. loadOmidScript must run before injectScript can do anything,
 * because omsdkScript stays null until then and injectScript hands the HTML back unchanged. Each
 * failure is logged at error level and answered with a fallback (a null partner, the original HTML
 * or a null session) instead of an exception.
 */
package com.melnoto.sdk.logging

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import com.iab.omid.library.addapptr.Omid
import com.iab.omid.library.addapptr.ScriptInjector
import com.iab.omid.library.addapptr.adsession.AdSession
import com.iab.omid.library.addapptr.adsession.AdSessionConfiguration
import com.iab.omid.library.addapptr.adsession.AdSessionContext
import com.iab.omid.library.addapptr.adsession.CreativeType
import com.iab.omid.library.addapptr.adsession.ImpressionType
import com.iab.omid.library.addapptr.adsession.Owner
import com.iab.omid.library.addapptr.adsession.Partner
import com.melnoto.sdk.RTBSDKManager
import java.nio.charset.Charset

object OmidHelper {
    val logTag = LogTag { tag }
    var omsdkScript: String? = null
    val partner: Partner?

    val tag: String
        get() = "OmidHelper"

    /**
     * If createPartner rejects the name or version with IllegalArgumentException, partner is left
     * null instead of failing object initialization, and createAdSession still passes this value
     * on.
     */
    init {
        partner = try {
            Partner.createPartner("exampleads", RTBSDKManager.sdkVersion)
        } catch (e: IllegalArgumentException) {
            if (RtbLog.isLoggable(Log.ERROR)) {
                RtbLog.logException(
                    Log.ERROR,
                    RtbLog.formatTag(logTag, "Error creating partner for OMSDK"),
                    e
                )
            }
            null
        }
    }

    fun activateOmid(context: Context) {
        Omid.activate(context.applicationContext)
        Omid.updateLastActivity()
    }

    /**
     * Activation is posted to the main looper and runs later, while the asset is read and decoded
     * as UTF-8 on the calling thread. So omsdkScript is set when this returns, but activation may
     * not have happened yet.
     */
    fun loadOmidScript(context: Context) {
        Handler(Looper.getMainLooper()).post { activateOmid(context) }

        val inputStream = context.assets.open("omsdk-v1.js")

        val buffer = ByteArray(inputStream.available())
        inputStream.read(buffer)
        inputStream.close()

        omsdkScript = String(buffer, Charset.forName("UTF-8"))
    }

    fun injectScript(html: String): String {
        // A null script and an empty script both count as not loaded.
        if (omsdkScript == null || omsdkScript!!.isEmpty()) {
            if (RtbLog.isLoggable(Log.ERROR)) {
                RtbLog.logLong(
                    Log.ERROR,
                    RtbLog.formatTag(logTag, "Omid JS not loaded")
                )
            }
            return html
        }
        try {
            return ScriptInjector.injectScriptContentIntoHtml(omsdkScript, html)
        } catch (e: Exception) {
            if (RtbLog.isLoggable(Log.ERROR)) {
                RtbLog.logException(
                    Log.ERROR,
                    RtbLog.formatTag(logTag, "Error injecting Omid JS into HTML"),
                    e
                )
            }
        }

        return html
    }

    fun createAdSession(view: WebView?): AdSession? {
        try {
            val sessionContext =
                AdSessionContext.createHtmlAdSessionContext(partner, view, null, null)
            val config = AdSessionConfiguration.createAdSessionConfiguration(
                CreativeType.HTML_DISPLAY,
                ImpressionType.BEGIN_TO_RENDER,
                Owner.NATIVE,
                Owner.NONE,
                false
            )
            return AdSession.createAdSession(config, sessionContext)
        } catch (e: Exception) {
            if (RtbLog.isLoggable(Log.ERROR)) {
                RtbLog.logException(Log.ERROR, RtbLog.formatTag(logTag, "Error creating AdSession"), e)
            }
            return null
        }
    }
}
