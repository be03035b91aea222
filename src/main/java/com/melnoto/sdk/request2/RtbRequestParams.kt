/*
 * Builds the query parameters for an ad request. The constructor takes one snapshot of device,
 * app, consent and location data from the SDK helpers. The caller may then set the optional
 * targeting fields, and toParamMap flattens everything into a string map. The snapshot is not
 * refreshed, so a later change in consent or location needs a new instance. Fields set after
 * toParamMap has run only show up in the next call. A key is written only when its source value is
 * non-null, so unset optional fields drop out of the map instead of being sent empty.
 */
package com.melnoto.sdk.request2

import android.os.Build

import com.melnoto.sdk.RTBSDKManager
import com.melnoto.sdk.consent.RTBConsentHelper
import com.melnoto.sdk.device.AppInfo
import com.melnoto.sdk.device.DeviceInfo
import com.melnoto.sdk.device.GeoHelper

import java.io.Serializable
import java.util.HashMap

/**
 * The three constructor arguments are copied as they are. The other read-only fields are filled
 * from global SDK state while the instance is being constructed.
 */
class RtbRequestParams(format: AdFormat, placementId: Int, appBundle : String): Serializable {

    val appBundle : String
    val format: AdFormat
    val placementId: Int
    val userAgent: String?
    var width: Int? = null
    var height: Int? = null
    var sellerId: String? = null
    var bidFloor: Float? = null
    val gdprConsentString: String?
    var yearOfBirth: Int? = null
    val apiVersion: Int
    val appVersion: String?
    val advertisingId: String?
    val osName: String
    val osVersion: String
    val deviceModel: String?
    val deviceBrand: String
    val limitAdTracking: AdTrackingState
    val hardwareVersion: String
    /**
     * Stays null unless RTBSDKManager.isPaid was known at construction or a caller sets it; while
     * null, PURCHASE_STATUS is left out of the map.
     */
    var paidState: PaidState? = null
    val appName: String?
    val latitude: Float?
    val longitude: Float?
    var coppaState: CoppaState? = null
    val usPrivacyString: String?
    var keywords: String? = null
    var gender: String? = null
    var hybridNativeFlag: Int? = null
    var userID: String? = null
    var utiqAdtechpass: String? = null
    var gpid: String? = null
    var rewardedFlag: Int? = null

    init {
        this.appBundle = appBundle
        this.format = format
        this.placementId = placementId
        // System.getProperty returns null when the property is not set, and then USER_AGENT is
        // left out of the map.
        this.userAgent = System.getProperty("http.agent")
        this.gdprConsentString = RTBConsentHelper.gdprConsent.consentString
        this.apiVersion = 1
        this.appVersion = AppInfo.versionName
        this.advertisingId = RTBConsentHelper.consentedAdvertisingId
        this.osName = "Android"
        this.osVersion = DeviceInfo.getSdkVersion()
        this.deviceModel = Build.MODEL
        this.deviceBrand = Build.BRAND
        // The boolean from the consent helper is mapped to the enum; toParamMap sends the enum's
        // value, not its name.
        this.limitAdTracking = if (RTBConsentHelper.getLimitAdTracking()) AdTrackingState.LIMITED else AdTrackingState.NOT_LIMITED
        this.hardwareVersion = DeviceInfo.getHardware()
        this.appName = AppInfo.appName
        // The Double coordinates are narrowed to Float. When there is no last location, both
        // latitude and longitude are null and neither key is sent.
        this.latitude = GeoHelper.getLastLocation()?.latitude?.toFloat()
        this.longitude = GeoHelper.getLastLocation()?.longitude?.toFloat()
        this.usPrivacyString = RTBConsentHelper.usPrivacyConsent.consentString
        // The let block runs only for a non-null flag, so an unknown paid state leaves paidState
        // null and does not default to FREE.
        RTBSDKManager.isPaid?.let {
            this.paidState = if (it) PaidState.PAID else PaidState.FREE
        }
        RTBSDKManager.isChildDirected?.let {
            this.coppaState = if (it) CoppaState.SUBJECT_TO_COPPA else CoppaState.NOTSUBJECT_TO_COPPA
        }
    }

    /**
     * Builds a fresh HashMap on each call by going through RequestParam.values() and using each
     * constant's key as the map key. Branches with a nullable source write nothing when that
     * source is null. Branches with a non-null source always write their key.
     */
    fun toParamMap(): HashMap<String, String> {

        val paramsMap = HashMap<String, String>()

        RequestParam.values().forEach {
            when (it) {
                RequestParam.AD_TYPE -> paramsMap[it.key] = this.format.value
                // Always the literal "json", whatever the format or field values.
                RequestParam.BID_TYPE -> paramsMap[it.key] = "json"
                RequestParam.PACKAGE_NAME_MD5 -> paramsMap[it.key] = "api"
                // The placement id is sent as decimal text; for example, 42 becomes "42".
                RequestParam.ZONE_ID -> paramsMap[it.key] = this.placementId.toString()
                RequestParam.USER_AGENT -> userAgent?.let { userAgent ->
                    paramsMap[it.key] = userAgent
                }
                RequestParam.DEVICE_WIDTH -> width?.let { width ->
                    paramsMap[it.key] = width.toString()
                }
                RequestParam.DEVICE_HEIGHT -> height?.let { height ->
                    paramsMap[it.key] = height.toString()
                }
                // Float.toString is used, so a bidFloor of 0.5f is sent as "0.5".
                RequestParam.DEVICE_DENSITY -> bidFloor?.let { bidFloor ->
                    paramsMap[it.key] = bidFloor.toString()
                }
                RequestParam.GDPR_CONSENT -> gdprConsentString?.let { gdprConsentString ->
                    paramsMap[it.key] = gdprConsentString
                }
                // The Int is sent as plain text; for example, 1990 becomes "1990".
                RequestParam.DEVICE_ORIENTATION -> yearOfBirth?.let { yearOfBirth ->
                    paramsMap[it.key] = yearOfBirth.toString()
                }
                // Always "1", since apiVersion is fixed at construction.
                RequestParam.API_VERSION -> paramsMap[it.key] = this.apiVersion.toString()
                RequestParam.APP_VERSION -> sellerId?.let { sellerId ->
                    paramsMap[it.key] = sellerId
                }
                RequestParam.SDK_VERSION_NAME -> appVersion?.let { appVersion ->
                    paramsMap[it.key] = appVersion
                }
                RequestParam.APP_BUNDLE -> paramsMap[it.key] = this.appBundle
                RequestParam.DEVICE_UNIQUE_ID -> advertisingId?.let { advertisingId ->
                    paramsMap[it.key] = advertisingId
                }
                RequestParam.PLATFORM -> paramsMap[it.key] = this.osName
                RequestParam.DEVICE -> deviceModel?.let { deviceModel ->
                    paramsMap[it.key] = deviceModel
                }
                RequestParam.DEVICE_BRAND -> paramsMap[it.key] = this.deviceBrand
                // The numeric value of the tracking enum is converted to text.
                RequestParam.LIMIT_AD_TRACKING_INT -> paramsMap[it.key] =
                    this.limitAdTracking.value.toString()
                RequestParam.HARDWARE_VERSION -> paramsMap[it.key] =
                    this.hardwareVersion
                RequestParam.DEVICE_OS_VERSION -> paramsMap[it.key] = this.osVersion
                // Here also behaves the same as let. The key is written only when paidState is
                // non-null, and it carries the enum's numeric value.
                RequestParam.PURCHASE_STATUS -> paidState?.also { paidState ->
                    paramsMap[it.key] = paidState.value.toString()
                }
                RequestParam.LOCALE -> appName?.let { appName ->
                    paramsMap[it.key] = appName
                }
                RequestParam.LATITUDE -> latitude?.let { latitude ->
                    paramsMap[it.key] = latitude.toString()
                }
                RequestParam.LONGITUDE -> longitude?.let { longitude ->
                    paramsMap[it.key] = longitude.toString()
                }
                // Sends the numeric value of the COPPA enum, and only when coppaState was
                // resolved.
                RequestParam.COPPA -> coppaState?.also { coppaState ->
                    paramsMap[it.key] = coppaState.value.toString()
                }
                RequestParam.US_PRIVACY -> usPrivacyString?.let { usPrivacyString ->
                    paramsMap[it.key] = usPrivacyString
                }
                // Test mode follows RTBSDKManager.testModeEnabled; the SDK type and adapter name are
                // fixed.
                RequestParam.TEST_MODE -> paramsMap[it.key] = if (RTBSDKManager.testModeEnabled == true) "1" else "0"
                RequestParam.SDK_TYPE -> paramsMap[it.key] = "examplenet"
                // NETWORK_VERSION and ADAPTER_VERSION both carry the same RTBSDKManager.sdkVersion
                // string.
                RequestParam.NETWORK_VERSION -> paramsMap[it.key] = RTBSDKManager.sdkVersion
                RequestParam.ADAPTER_NAME -> paramsMap[it.key] = "sample_adapter"
                RequestParam.ADAPTER_VERSION -> paramsMap[it.key] = RTBSDKManager.sdkVersion
                RequestParam.KEYWORDS -> keywords?.let { keywords ->
                    paramsMap[it.key] = keywords
                 }
                RequestParam.GENDER -> gender?.let { gender ->
                    paramsMap[it.key] = gender
                }
                // The Int flag is sent as text, for example "1", and only when it was set.
                RequestParam.AGE_RATING -> hybridNativeFlag?.let { hybridNativeFlag ->
                    paramsMap[it.key] = hybridNativeFlag.toString()
                }
                RequestParam.EXTRA_1 -> userID?.let { userID ->
                    paramsMap[it.key] = userID
                }
                RequestParam.EXTRA_2 -> utiqAdtechpass?.let { utiqAdtechpass ->
                    paramsMap[it.key] = utiqAdtechpass
                }
                RequestParam.EXTRA_3 -> gpid?.let { gpid ->
                    paramsMap[it.key] = gpid
                }
                // The rewarded flag is sent as text only when a caller set it; a null value leaves
                // the key out.
                RequestParam.EXTRA_5 -> rewardedFlag?.let { rewardedFlag ->
                    paramsMap[it.key] = rewardedFlag.toString()
                }
            }
        }

        // At minimum the map holds every key whose source is non-null or fixed, so it is never
        // empty.
        return paramsMap

    }
}
