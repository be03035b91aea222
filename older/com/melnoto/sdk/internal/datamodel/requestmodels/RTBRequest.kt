/*
 * Builds a serializable snapshot of an ad request and flattens it into a map of string parameters.
 * At construction, most fields are read from the device, app, consent and geo helpers and from the
 * SDK manager; the format, placement and bundle are stored as the caller passed them. Placement
 * size, seller, bid floor, IP, MAC, country and city start null, and callers set them afterward.
 * toHashMap then walks the CodingKeys entries and writes each present field under its short key.
 * Entries with no key name are skipped, so their fields never reach the map.
 */
package com.melnoto.sdk.internal.datamodel.requestmodels

import androidx.annotation.RestrictTo
import com.melnoto.sdk.RTBSDKManager
import com.melnoto.sdk.internal.consent.RTBConsentHelper
import com.melnoto.sdk.internal.datamodel.CodingKey
import com.melnoto.sdk.internal.datamodel.requestmodels.helpers.RTBAppHelper
import com.melnoto.sdk.internal.datamodel.requestmodels.helpers.RTBDeviceConnectionHelper
import com.melnoto.sdk.internal.datamodel.requestmodels.helpers.RTBDeviceHelper
import com.melnoto.sdk.internal.datamodel.requestmodels.helpers.RTBGeoHelper
import java.io.Serializable

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal class RTBRequest (
    format: RTBAdFormat,
    placementId: Int,
    var appBundle: String
) : Serializable {

    /**
     * Nullable even though the constructor argument is not, so a caller can clear it later;
     * toHashMap then leaves "c" out of the map.
     */
    var adFormat: RTBAdFormat? = format
    var responseType: String = "json"
    var method: String = "api"
    var placementId: Int? = placementId

    /**
     * These helper values are read once, when the object is built, so later changes on the device
     * are not reflected unless a caller reassigns the field.
     */
    var userAgent: String? = RTBDeviceHelper.getUserAgent()
    var placementWidth: Int? = null
    var placementHeight: Int? = null
    var sellerId: String? = null
    var bidfloor: Float? = null
    var gdprConsent: String? = RTBConsentHelper.getGDPRConsentString()
    var ipAddress: String? = null
    /**
     * Non-null with a default of 1, so toHashMap always writes it under "app".
     */
    var trafficType: Int = 1
    var appName: String? = RTBAppHelper.getAppName()
    var adId: String? = RTBConsentHelper.getAdvertisingIdString()
    var os: String = RTBDeviceHelper.getOS()
    var osVersion: String = RTBDeviceHelper.getOsVersion()
    var model: String? = RTBDeviceHelper.getDeviceModel()
    var make: String = RTBDeviceHelper.getDeviceMake()
    var isAdTrackingLimited: RTBLimitAdTrackingStatus = RTBDeviceHelper.isLimitAdTracking()
    var hardwareVersion: String = RTBDeviceHelper.getDeviceHardwareVersion()
    var macAddress: String? = null
    var isJsSupported: RTBJsSupport = RTBJsSupport.SUPPORTED
    var carrier: String = RTBDeviceConnectionHelper.getCarrierName()
    var appPaidStatus: RTBAppPaidStatus? = null
    var appVersion: String? = RTBAppHelper.getAppVersion()
    var country: String? = null
    var city: String? = null
    var geoType: RTBGeotype? = RTBGeoHelper.getGeoType()
    var latitude: Float? = RTBGeoHelper.getLatitude()
    var longitude: Float? = RTBGeoHelper.getLongitude()
    var deviceWidth: Int? = RTBDeviceHelper.getDeviceWidth()
    var deviceHeight: Int? = RTBDeviceHelper.getDeviceHeight()
    var isSubjectToCoppa: RTBSubjectToCoppa? = null
    var ccpa: String? = RTBConsentHelper.getCCPAConsentString()

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block runs
     * after appPaidStatus and isSubjectToCoppa have been set to null above, and overwrites them
     * only when the manager returns a value.
     */
    init {
        // Paid status and COPPA flag stay unset when the SDK manager has no value for them
        RTBSDKManager.isPaid()?.let {
            // A non-null false maps to FREE. For example, isPaid() returning false makes toHashMap
            // write FREE's value under "paid", while a null result leaves "paid" out entirely.
            appPaidStatus = if (it == true) RTBAppPaidStatus.PAID else RTBAppPaidStatus.FREE
        }
        RTBSDKManager.isChildDirected()?.let {
            isSubjectToCoppa = if (it == true) RTBSubjectToCoppa.SUBJECT_TO_COPPA else RTBSubjectToCoppa.NOTSUBJECT_TO_COPPA
        }
    }

    /**
     * The key defaults to null. Entries declared with empty parentheses (BID_FLOOR, OS, MODEL,
     * MAKE, CARRIER, COUNTRY, CITY, GEO_TYPE, LATITUDE, LONGITUDE) therefore have no name, and
     * toHashMap writes nothing for them even when their fields are set.
     */
    enum class CodingKeys(private val key: String? = null) : CodingKey {

        AD_FORMAT("c"),
        RESPONSE_TYPE("res"),
        METHOD("m"),
        PLACEMENT_ID("placementId"),
        USER_AGENT("ua"),
        PLACEMENT_WIDTH("w"),
        PLACEMENT_HEIGHT("h"),
        BID_FLOOR(),
        GDPR_CONSENT("gdpr_consent"),
        IP_ADDRESS("ip"),
        TRAFFIC_TYPE("app"),
        APP_NAME("name"),
        APP_BUNDLE("bundle"),
        AD_ID("ifa"),
        OS(),
        MODEL(),
        MAKE(),
        IS_AD_TRACKING_LIMITED("lmt"),
        HARDWARE_VERSION("hwv"),
        OS_VERSION("osv"),
        MAC_ADDRESS("macsha1"),
        CARRIER(),
        APP_PAID_STATUS("paid"),
        APP_VERSION("ver"),
        COUNTRY(),
        CITY(),
        GEO_TYPE(),
        LATITUDE(),
        LONGITUDE(),
        DEVICE_WIDTH("dw"),
        DEVICE_HEIGHT("dh"),
        IS_SUBJECT_TO_COPPA("coppa"),
        SELLER_ID("extsellerid"),
        CCPA("ccpa");

        /**
         * Returns the short key name, or null for entries built without one.
         */
        override fun key() = key
    }

    /**
     * Builds a new map on each call. A field is added only when its coding key has a name and, for
     * nullable fields, when the value is non-null, so absent data is omitted rather than written
     * as an empty string.
     */
    fun toHashMap() : HashMap<String, String>
    {
        val dict: HashMap<String, String> = hashMapOf()

        // Iterates in enum declaration order, but HashMap keeps no order, so the order of entries
        // in the result is unspecified. Adding a new CodingKeys entry needs a matching branch
        // below, or its field is never written.
        CodingKeys.values().forEach { codingKey ->
            val key: String? = codingKey.key()

            when (codingKey) {
                CodingKeys.AD_FORMAT ->
                    if ((adFormat != null) && (key != null))
                        // The !! is needed because adFormat is a mutable var, which Kotlin will
                        // not smart-cast after the null check; the map gets the format's value,
                        // not its enum name.
                        dict[key] = adFormat!!.value

                CodingKeys.RESPONSE_TYPE -> {
                    key?.let {
                        dict[it] = responseType
                    }
                }

                CodingKeys.METHOD -> {
                    key?.let {
                        dict[it] = method
                    }
                }

                CodingKeys.PLACEMENT_ID ->
                    if ((placementId != null) && (key != null))
                        // After the null check, toString gives just the digits, for example
                        // placementId 42 becomes "placementId" -> "42".
                        dict[key] = placementId.toString()

                CodingKeys.USER_AGENT ->
                    if ((userAgent != null) && (key != null))
                        dict[key] = userAgent!!

                CodingKeys.PLACEMENT_WIDTH ->
                    if ((placementWidth != null) && (key != null))
                        dict[key] = placementWidth.toString()

                CodingKeys.PLACEMENT_HEIGHT  ->
                    if ((placementHeight != null) && (key != null))
                        dict[key] = placementHeight.toString()

                CodingKeys.BID_FLOOR ->
                    if ((bidfloor != null) && (key != null))
                        dict[key] = bidfloor.toString()

                CodingKeys.GDPR_CONSENT ->
                    if ((gdprConsent != null) && (key != null))
                        dict[key] = gdprConsent!!

                CodingKeys.IP_ADDRESS ->
                    if ((ipAddress != null) && (key != null))
                        dict[key] = ipAddress!!

                CodingKeys.TRAFFIC_TYPE -> {
                    key?.let {
                        dict[it] = trafficType.toString()
                    }
                }

                CodingKeys.APP_NAME ->
                    if ((appName != null) && (key != null))
                        dict[key] = appName!!

                // appBundle comes from the non-null constructor parameter, so only the key is
                // checked.
                CodingKeys.APP_BUNDLE ->
                    if (key != null)
                        dict[key] = appBundle

                CodingKeys.AD_ID ->
                    if ((adId != null) && (key != null))
                        dict[key] = adId!!

                CodingKeys.OS -> {
                    key?.let {
                        dict[it] = os
                    }
                }
                CodingKeys.MODEL ->
                    if ((model != null) && (key != null))
                        dict[key] = model!!

                CodingKeys.MAKE -> {
                    key?.let {
                        dict[it] = make
                    }
                }

                // The field is a non-null enum, so it is always written, as its numeric value in
                // string form under "lmt".
                CodingKeys.IS_AD_TRACKING_LIMITED -> {
                    key?.let {
                        dict[it] = isAdTrackingLimited.value.toString()
                    }
                }

                CodingKeys.HARDWARE_VERSION -> {
                    key?.let {
                        dict[it] = hardwareVersion
                    }
                }

                CodingKeys.OS_VERSION -> {
                    key?.let {
                        dict[it] = osVersion
                    }
                }

                CodingKeys.MAC_ADDRESS ->
                    if ((macAddress != null) && (key != null))
                        dict[key] = macAddress!!

                CodingKeys.CARRIER -> {
                    key?.let {
                        dict[it] = carrier
                    }
                }

                // Written as the status enum's value in string form, not as its name.
                CodingKeys.APP_PAID_STATUS ->
                    if ((appPaidStatus != null) && (key != null))
                        dict[key] = appPaidStatus!!.value.toString()

                CodingKeys.APP_VERSION ->
                    if ((appVersion != null) && (key != null))
                        dict[key] = appVersion!!

                CodingKeys.COUNTRY ->
                    if ((country != null) && (key != null))
                        dict[key] = country!!

                CodingKeys.CITY ->
                    if ((city != null) && (key != null))
                        dict[key] = city!!

                CodingKeys.GEO_TYPE ->
                    if ((geoType != null) && (key != null))
                        dict[key] = geoType!!.value.toString()

                CodingKeys.LATITUDE ->
                    if ((latitude != null) && (key != null))
                        dict[key] = latitude.toString()

                CodingKeys.LONGITUDE ->
                    if ((longitude != null) && (key != null))
                        dict[key] = longitude.toString()

                CodingKeys.DEVICE_WIDTH ->
                    if ((deviceWidth != null) && (key != null))
                        dict[key] = deviceWidth.toString()

                CodingKeys.DEVICE_HEIGHT ->
                    if ((deviceHeight != null) && (key != null))
                        dict[key] = deviceHeight.toString()

                // Like paid status, COPPA is present only when the init block set it from a
                // non-null manager value.
                CodingKeys.IS_SUBJECT_TO_COPPA ->
                    if ((isSubjectToCoppa != null) && (key != null))
                        dict[key] = isSubjectToCoppa!!.value.toString()

                // ccpa holds whatever the consent helper returned at construction; a null string
                // omits "ccpa".
                CodingKeys.CCPA ->
                    if ((ccpa != null) && (key != null))
                        dict[key] = ccpa!!

                // This branch comes after CCPA even though the enum declares SELLER_ID first. Each
                // entry matches exactly one branch, so branch order does not affect the result.
                CodingKeys.SELLER_ID ->
                    if ((sellerId != null) && (key != null))
                        dict[key] = sellerId!!
            }
        }

        // An empty map is possible only when every named key is skipped, which cannot happen here
        // because "res", "m", "app", "bundle", "lmt", "hwv" and "osv" are always written.
        return dict
    }
}
