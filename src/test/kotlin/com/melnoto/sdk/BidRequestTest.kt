/*
 * Checks how SDK-wide settings, per-request configuration, consent data in shared preferences and
 * the device location reach the query of the bid request. request loads placement 7 and returns
 * the last query the server recorded. stop resets the RTBSDKManager flags because they are global
 * and would leak into other tests. Consent is written under IABTCF_ and IABUSPrivacy_ keys, and
 * the tests show that it decides whether the advertising id and the location are sent.
 */
package com.melnoto.sdk

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.melnoto.sdk.internal.consent.RTBConsentHelper as RTBSharedConsentHelper
import com.melnoto.sdk.internal.datamodel.requestmodels.helpers.RTBDeviceHelper
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.stub.AdServer
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BidRequestTest {
    /**
     * Placement 7 is given an ad with all defaults.
     */
    private val server = AdServer(mapOf(7 to AdServer.Ad()))
    private val app = freshApp()
    /**
     * Consent values are written to the app's default shared preferences file, whose name is the
     * package name plus _preferences.
     */
    private val prefs = app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE)
    /**
     * The device's advertising id, compared with ifa whenever consent allows it to be sent.
     */
    private val deviceAdId = AdvertisingIdClient.getAdvertisingIdInfo(app).id

    @After
    fun stop() {
        server.close()
        RTBSDKManager.isGDPRApplies = true
        RTBSDKManager.isPaid = null
        RTBSDKManager.isChildDirected = null
        RTBSDKManager.testModeEnabled = false
        RTBSDKManager.useGeoLocation = false
    }

    /**
     * With no loader, a new loader with a latch delegate is made and the call waits for one of its
     * callbacks. With a given loader, its delegate is left alone and the call waits for the
     * server's second recorded request instead. That only fits a loader that has already made
     * exactly one request.
     */
    private fun request(loader: RTBNativeAdLoader? = null, configure: RTBNativeAdRequestConfiguration.() -> Unit = {}): Map<String, String> {
        val done = CountDownLatch(1)
        val delegate = object : RTBNativeAdLoadDelegate {
            override fun nativeAdDidReceiveAd(nativeAd: RTBNativeAd, bidInfo: RTBBidInfo, networkName: String) = done.countDown()
            override fun nativeAdDidFailToReceiveAd(errorMessage: String, networkName: String) = done.countDown()
        }
        (loader ?: RTBNativeAdLoader(app, delegate)).load(RTBNativeAdRequestConfiguration(7, "com.example.app").apply(configure))
        if (loader == null) done.awaitOnMain() else waitFor { server.bidRequests.size == 2 }
        return server.bidRequests.last()
    }

    private fun tcf(vendor: Char, specialFeature: Char) {
        // commit writes synchronously, so the values are in place before the next request is
        // built.
        prefs.edit().putString("IABTCF_TCString", "TCSTRING").putString("IABTCF_VendorConsents", "0".repeat(376) + vendor)
            .putString("IABTCF_PurposeConsents", "1111111111").putString("IABTCF_SpecialFeaturesOptIns", "$specialFeature").commit()
    }

    @Test
    fun settingsTargetingAndConfigurationReachTheQuery() {
        RTBSDKManager.isPaid = true
        RTBSDKManager.isChildDirected = true
        RTBSDKManager.testModeEnabled = true
        RTBSDKManager.logLevel = Log.DEBUG
        val query = request {
            bidFloor = 0.5f
            sellerId = "seller-1"
            gpid = "/home/banner"
            userTargeting = RTBUserTargeting("user-1", "utiq-1", RTBGender.FEMALE, listOf("news", "sport"), 1990)
        }
        assertEquals("7", query["placementId"])
        assertEquals("com.example.app", query["bundle"])
        assertEquals("1", query["paid"])
        assertEquals("1", query["coppa"])
        assertEquals("1", query["test"])
        assertEquals("0.5", query["bidfloor"])
        assertEquals("seller-1", query["extsellerid"])
        assertEquals("/home/banner", query["gpid"])
        assertEquals("user-1", query["userid"])
        assertEquals("utiq-1", query["utiq"])
        assertEquals("F", query["gender"])
        assertEquals("news,sport", query["keywords"])
        assertEquals("1990", query["yob"])
        assertEquals("Android", query["os"])
        // A DEBUG logLevel makes RtbLog accept debug messages. Setting it back to INFO turns them
        // off again, as the last asserts show.
        assertEquals(true, RtbLog.isLoggable(Log.DEBUG))
        RTBSDKManager.testModeEnabled = false
        RTBSDKManager.logLevel = Log.INFO
        // With test mode off, the query sends test=0 rather than leaving the parameter out.
        assertEquals("0", request()["test"])
        assertFalse(RtbLog.isLoggable(Log.DEBUG))
    }

    @Test
    fun tcfConsentSendsTheStringTheAdvertisingIdAndTheLocation() {
        tcf(vendor = '1', specialFeature = '1')
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, true)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER,
            Location(LocationManager.PASSIVE_PROVIDER).apply { latitude = 52.5; longitude = 13.25 })
        RTBSDKManager.useGeoLocation = true
        val query = request()
        assertEquals("TCSTRING", query["gdpr_consent"])
        assertEquals(deviceAdId, query["ifa"])
        assertEquals("52.5", query["lat"])
        assertEquals("13.25", query["lon"])

        tcf(vendor = '0', specialFeature = '1')
        // After vendor '0' is written and freshApp is called again, the next request must send
        // neither ifa nor lat.
        freshApp()
        val withheld = request()
        assertNull(withheld["ifa"])
        assertNull(withheld["lat"])
    }

    @Test
    fun usPrivacyStringDecidesOutsideTheGdprAndItsEditsArePickedUp() {
        // With the GDPR flag off, the US privacy string is sent as ccpa. With this first value,
        // ifa is withheld.
        RTBSDKManager.isGDPRApplies = false
        prefs.edit().putString("IABUSPrivacy_String", "1YYN").commit()
        val delegate = object : RTBNativeAdLoadDelegate {
            override fun nativeAdDidReceiveAd(nativeAd: RTBNativeAd, bidInfo: RTBBidInfo, networkName: String) {}
            override fun nativeAdDidFailToReceiveAd(errorMessage: String, networkName: String) {}
        }
        val loader = RTBNativeAdLoader(app, delegate)
        loader.load(RTBNativeAdRequestConfiguration(7, "com.example.app"))
        waitFor { server.bidRequests.size == 1 }
        assertEquals("1YYN", server.bidRequests[0]["ccpa"])
        assertNull(server.bidRequests[0]["ifa"])

        // The same loader is reused, so the changed preference must be picked up without creating
        // a new loader.
        prefs.edit().putString("IABUSPrivacy_String", "1YNN").commit()
        val query = request(loader)
        assertEquals("1YNN", query["ccpa"])
        assertEquals(deviceAdId, query["ifa"])
    }

    @Test
    fun sharedConsentHelperKeepsHearingEditsAndTheDeviceHelperNamesTheOs() {
        assertEquals("Android", RTBDeviceHelper.OS)
        RTBSharedConsentHelper.init(app)
        // SharedPreferences holds change listeners through weak references. Running gc here checks
        // that the helper's listener stays reachable and still hears the edit.
        System.gc()
        prefs.edit().putString("IABTCF_TCString", "LATER").commit()
        // Preference change callbacks arrive on the main looper, hence the idle before reading.
        ShadowLooper.idleMainLooper()
        assertEquals("LATER", RTBSharedConsentHelper.getGDPRConsentString())
    }
}
