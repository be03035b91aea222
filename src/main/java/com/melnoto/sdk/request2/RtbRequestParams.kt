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
 * Reads device, app, consent and SDK values once, at construction. Later changes to those sources
 * do not reach an existing instance.
 */
class RtbRequestParams(format: AdFormat, formatId: Int, appBundle : String): Serializable {

    val appBundle : String
    val format: AdFormat?
    val formatId: Int?
    val userAgent: String?
    var screenWidth: Int? = null
    var screenHeight: Int? = null
    var appVersion: String? = null
    var density: Float? = null
    val gdprConsentString: String?
    var orientation: Int? = null
    val apiVersion: Int
    val sdkVersionName: String?
    val advertisingId: String?
    val osName: String
    val osVersion: String
    val deviceModel: String?
    val deviceBrand: String
    val limitAdTracking: AdTrackingState
    val hardwareVersion: String
    var paidState: PaidState? = null
    val locale: String?
    val latitude: Float?
    val longitude: Float?
    var coppaState: CoppaState? = null
    val usPrivacyString: String?
    var keywords: String? = null
    var gender: String? = null
    var ageRating: Int? = null
    var extra1: String? = null
    var extra2: String? = null
    var extra3: String? = null
    var extra5: Int? = null

    init {
        this.appBundle = appBundle
        this.format = format
        this.formatId = formatId
        // "http.agent" is the JVM system property for the default HTTP user agent. It can be null,
        // and then no user agent parameter is sent.
        this.userAgent = System.getProperty("http.agent")
        this.gdprConsentString = RTBConsentHelper.gdprConsent.consentString
        this.apiVersion = 1
        this.sdkVersionName = AppInfo.versionName
        this.advertisingId = RTBConsentHelper.consentedAdvertisingId
        this.osName = "Android"
        this.osVersion = DeviceInfo.getSdkVersion()
        this.deviceModel = Build.MODEL
        this.deviceBrand = Build.BRAND
        this.limitAdTracking = if (RTBConsentHelper.getLimitAdTracking()) AdTrackingState.LIMITED else AdTrackingState.NOT_LIMITED
        this.hardwareVersion = DeviceInfo.getHardware()
        this.locale = AppInfo.locale
        // The last location is fetched separately for each coordinate and narrowed from Double to
        // Float. With no location, both stay null and are left out of the map.
        this.latitude = GeoHelper.getLastLocation()?.latitude?.toFloat()
        this.longitude = GeoHelper.getLastLocation()?.longitude?.toFloat()
        this.usPrivacyString = RTBConsentHelper.usPrivacyConsent.consentString
        // Stays null when the SDK flag is unset, so the purchase status parameter is left out
        // instead of being sent as free.
        RTBSDKManager.isPaid?.let {
            this.paidState = if (it) PaidState.PAID else PaidState.FREE
        }
        // An unset flag likewise leaves out the COPPA parameter instead of reporting not subject
        // to COPPA.
        RTBSDKManager.isChildDirected?.let {
            this.coppaState = if (it) CoppaState.SUBJECT_TO_COPPA else CoppaState.NOTSUBJECT_TO_COPPA
        }
    }

    /**
     * Builds the request parameters by walking every RequestParam in declaration order, writing
     * each key at most once. Nullable values that are null are skipped, so the map holds only keys
     * that have a value. If nothing is set beyond the constructor, the map still has the fixed and
     * non-null entries.
     */
    fun toParamMap(): HashMap<String, String> {

        val paramsMap = HashMap<String, String>()

        RequestParam.values().forEach {
            when (it) {
                // format and formatId come from non-null constructor arguments, so these !!
                // assertions hold for every instance.
                RequestParam.AD_TYPE -> paramsMap[it.key] = this.format!!.value
                RequestParam.BID_TYPE -> paramsMap[it.key] = "json"
                RequestParam.PACKAGE_NAME_MD5 -> paramsMap[it.key] = "api"
                RequestParam.ZONE_ID -> paramsMap[it.key] = this.formatId!!.toString()
                RequestParam.USER_AGENT -> userAgent?.let { userAgent ->
                    paramsMap[it.key] = userAgent
                }
                RequestParam.DEVICE_WIDTH -> screenWidth?.let { screenWidth ->
                    paramsMap[it.key] = screenWidth.toString()
                }
                RequestParam.DEVICE_HEIGHT -> screenHeight?.let { screenHeight ->
                    paramsMap[it.key] = screenHeight.toString()
                }
                RequestParam.DEVICE_DENSITY -> density?.let { density ->
                    paramsMap[it.key] = density.toString()
                }
                RequestParam.GDPR_CONSENT -> gdprConsentString?.let { gdprConsentString ->
                    paramsMap[it.key] = gdprConsentString
                }
                RequestParam.DEVICE_ORIENTATION -> orientation?.let { orientation ->
                    paramsMap[it.key] = orientation.toString()
                }
                RequestParam.API_VERSION -> paramsMap[it.key] = this.apiVersion.toString()
                RequestParam.APP_VERSION -> appVersion?.let { appVersion ->
                    paramsMap[it.key] = appVersion
                }
                RequestParam.SDK_VERSION_NAME -> sdkVersionName?.let { sdkVersionName ->
                    paramsMap[it.key] = sdkVersionName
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
                // Sent as the numeric value of the enum, not its name. The same applies to
                // purchase status and COPPA.
                RequestParam.LIMIT_AD_TRACKING_INT -> paramsMap[it.key] =
                    this.limitAdTracking.value.toString()
                RequestParam.HARDWARE_VERSION -> paramsMap[it.key] =
                    this.hardwareVersion.toString()
                RequestParam.DEVICE_OS_VERSION -> paramsMap[it.key] = this.osVersion.toString()
                RequestParam.PURCHASE_STATUS -> paidState?.also { paidState ->
                    paramsMap[it.key] = paidState.value.toString()
                }
                RequestParam.LOCALE -> locale?.let { locale ->
                    paramsMap[it.key] = locale
                }
                RequestParam.LATITUDE -> latitude?.let { latitude ->
                    paramsMap[it.key] = latitude.toString()
                }
                RequestParam.LONGITUDE -> longitude?.let { longitude ->
                    paramsMap[it.key] = longitude.toString()
                }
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
                // Network version and adapter version both report the same SDK version string.
                RequestParam.NETWORK_VERSION -> paramsMap[it.key] = RTBSDKManager.sdkVersion
                RequestParam.ADAPTER_NAME -> paramsMap[it.key] = "sample_adapter"
                RequestParam.ADAPTER_VERSION -> paramsMap[it.key] = RTBSDKManager.sdkVersion
                RequestParam.KEYWORDS -> keywords?.let { keywords ->
                    paramsMap[it.key] = keywords
                 }
                RequestParam.GENDER -> gender?.let { gender ->
                    paramsMap[it.key] = gender
                }
                RequestParam.AGE_RATING -> ageRating?.let { ageRating ->
                    paramsMap[it.key] = ageRating.toString()
                }
                RequestParam.EXTRA_1 -> extra1?.let { extra1 ->
                    paramsMap[it.key] = extra1
                }
                RequestParam.EXTRA_2 -> extra2?.let { extra2 ->
                    paramsMap[it.key] = extra2
                }
                RequestParam.EXTRA_3 -> extra3?.let { extra3 ->
                    paramsMap[it.key] = extra3
                }
                RequestParam.EXTRA_5 -> extra5?.let { extra5 ->
                    paramsMap[it.key] = extra5.toString()
                }
                // the remaining parameters are not filled in here
                else -> {}
            }
        }

        return paramsMap

    }
}
