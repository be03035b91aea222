/*
 * Sends tracking pings. fireEvent and fireTrackingEvents select the tracking entries whose event
 * matches a type and pass each URL to fireTrackingUrl, which fills bracketed macros and then
 * fetches the URL. sendTrackingUrl fetches a URL unchanged, with a User-Agent header. Both senders
 * record the raw URL in the shared sentUrls set, which later calls with skipDuplicates true check
 * first, all under the object's lock.
 */
package com.melnoto.sdk.helpers

import android.content.Context
import android.text.TextUtils
import com.melnoto.sdk.RTBSDKManager
import com.melnoto.sdk.activity.AdContext
import com.melnoto.sdk.callback.HttpRequester
import com.melnoto.sdk.consent.RTBConsentHelper
import com.melnoto.sdk.factory.StringUtils
import com.melnoto.sdk.internal.vast.core.vpaid.models.vast.Tracking
import com.melnoto.sdk.macro.VastMacros
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

internal object TrackingFirer {
    /**
     * Holds URLs as given, before substitution. This object only adds to the set, so a URL stays
     * marked for the object's lifetime.
     */
    val sentUrls = HashSet<String?>()

    fun fireEvent(
        context: Context?, trackingEvents: List<Tracking?>?,
        eventType: String?, macros: VastMacros?, skipDuplicates: Boolean
    ) = fireTrackingEvents(context, trackingEvents, eventType, macros, skipDuplicates)

    /**
     * Finds the corresponding TrackingEvents (URL's) in trackingEvents and
     * passes them on to fireTrackingUrl
     */
    @Synchronized
    fun fireTrackingEvents(
        context: Context?, trackingEvents: List<Tracking?>?,
        eventType: String?, macros: VastMacros?, skipDuplicates: Boolean
    ) {
        if (trackingEvents != null) {
            for (eventItem in trackingEvents) {
                // The match ignores case, so an event stored as Start fires for eventType start.
                if (eventItem?.event.equals(eventType, ignoreCase = true)) {
                    fireTrackingUrl(context, eventItem!!.text, macros, skipDuplicates)
                }
            }
        }
    }

    @Synchronized
    fun fireTrackingUrl(
        context: Context?, macroUrl: String?,
        macros: VastMacros?, skipDuplicates: Boolean
    ) {
        // The lookup uses the raw template, so two pings from one template count as duplicates
        // even though their timestamps differ.
        if (skipDuplicates && sentUrls.contains(macroUrl)) {
            return
        }

        // If result does not exist do nothing
        if (TextUtils.isEmpty(macroUrl)) {
            return
        }

        var url = macroUrl
        // Without macros, the URL is fetched exactly as given.
        if (macros != null && macroUrl != null) {
            var errorCode: String? = ""

            // The time uses the pattern yyyy-MM-dd'T'HH:mm:ssZ in the device time zone and is
            // passed through StringUtils.encode. An empty result becomes -1.
            var timestamp = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ssZ",
                Locale.ENGLISH
            )
                .format(Date())
            timestamp = StringUtils.encode(timestamp)
            if (TextUtils.isEmpty(timestamp)) {
                timestamp = "-1"
            }
            url = macroUrl.replace("[TIMESTAMP]", timestamp!!)
            // This is a random 8-digit value: 10000000 plus 0 to 89999999 gives 10000000 through
            // 99999999.
            val cachebusting = (10000000 + Random().nextInt(90000000)).toLong().toString()
            url = url.replace("[CACHEBUSTING]", cachebusting)
            url = macros.urlResolver.resolve(url)
            url = url
                .replace("[VASTVERSIONS]", "1,2,3,4,5,6,7,8,11,12,13,14")
                .replace("[APIFRAMEWORKS]", "3,5,6,7,")
                .replace("[EXTENSIONS]", "AdVerifications")
                .replace("[VERIFICATIONVENDORS]", "iabtechlab.com-omid")
                .replace("[OMIDPARTNER]", "-1")
                .replace("[PLAYERCAPABILITIES]", "skip,mute,autoplay,mautoplay")
                .replace("[CLICKTYPE]", "1")
            if (!TextUtils.isEmpty(errorCode)) {
                url = url.replace("[ERRORCODE]", errorCode!!)
            }
            url = url.replace("[LIMITADTRACKING]", if (RTBConsentHelper.isLimitAdTracking()) "1" else "0")
            val regulationsBuilder = StringBuilder()
            // GDPR is listed when the manager says it applies or when a consent string exists.
            if (RTBSDKManager.isGDPRApplies || !TextUtils.isEmpty(
                    RTBConsentHelper.gdprConsent.consentString)
            ) {
                regulationsBuilder.append("gdpr")
            }
            if (RTBSDKManager.isChildDirected == true) {
                if (regulationsBuilder.length > 0) {
                    regulationsBuilder.append(",")
                }
                regulationsBuilder.append("coppa")
            }
            // Both flags give gdpr,coppa, only child-directed gives coppa, and neither gives -1.
            var regulations = regulationsBuilder.toString()
            if (TextUtils.isEmpty(regulations)) {
                regulations = "-1"
            }
            url = url.replace("[REGULATIONS]", regulations)
            var gdprConsent: String? = RTBConsentHelper.gdprConsent.consentString
            if (TextUtils.isEmpty(gdprConsent)) {
                gdprConsent = "-1"
            }
            url = url.replace("[GDPRCONSENT]", gdprConsent!!)
        }
        HttpRequester.fetch(context, url!!, HashMap(), false, false, null)
        // The URL is recorded even when skipDuplicates is false, so a later call that skips
        // duplicates will not send it again.
        sentUrls.add(macroUrl)
    }

    @Synchronized
    fun sendTrackingUrl(context: AdContext?, macroUrl: String?, skipDuplicates: Boolean) {
        if (skipDuplicates && sentUrls.contains(macroUrl)) {
            return
        }

        // If result does not exist do nothing
        if (TextUtils.isEmpty(macroUrl)) {
            return
        }

        macroUrl?.let {
            val headers = HashMap<String, String>()
            // The platform's http.agent property becomes the User-Agent header when it is set and
            // non-empty.
            val userAgent = System.getProperty("http.agent")
            if (userAgent?.isNotEmpty() == true) {
                headers["User-Agent"] = userAgent
            }
            // The outcome is only written to the debug log through LoggingCallback.
            HttpRequester.fetch(context, it, headers, false, false, LoggingCallback())
        }
        sentUrls.add(macroUrl)
    }
}
