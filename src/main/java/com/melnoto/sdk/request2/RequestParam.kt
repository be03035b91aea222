/*
 * Pairs each bid request parameter with the query key it is sent under. The constant names and the
 * keys differ (ZONE_ID is sent as placementId), so code that writes the query should use key, not
 * the constant's name.
 */
package com.melnoto.sdk.request2

/**
 * The bid request's query parameters, each with its key. The keys name what RtbRequestParams
 * stores in the matching member.
 */
internal enum class RequestParam(val key: String) {
    /**
     * Every key below is distinct, which keeps each query key to one value.
     */
    AD_TYPE("c"),
    BID_TYPE("res"),
    PACKAGE_NAME_MD5("m"),
    ZONE_ID("placementId"),
    USER_AGENT("ua"),
    DEVICE_WIDTH("w"),
    DEVICE_HEIGHT("h"),
    DEVICE_DENSITY("bidfloor"),
    GDPR_CONSENT("gdpr_consent"),
    DEVICE_ORIENTATION("yob"),
    API_VERSION("app"),
    APP_VERSION("extsellerid"),
    SDK_VERSION_NAME("ver"),
    APP_BUNDLE("bundle"),
    DEVICE_UNIQUE_ID("ifa"),
    PLATFORM("os"),
    DEVICE("model"),
    DEVICE_BRAND("make"),
    LIMIT_AD_TRACKING_INT("lmt"),
    HARDWARE_VERSION("hwv"),
    DEVICE_OS_VERSION("osv"),
    PURCHASE_STATUS("paid"),
    LOCALE("name"),
    LATITUDE("lat"),
    LONGITUDE("lon"),
    COPPA("coppa"),
    US_PRIVACY("ccpa"),
    TEST_MODE("test"),
    SDK_TYPE("sdk"),
    NETWORK_VERSION("nver"),
    ADAPTER_NAME("adapter"),
    ADAPTER_VERSION("aver"),
    KEYWORDS("keywords"),
    GENDER("gender"),
    AGE_RATING("hybrid"),
    EXTRA_1("userid"),
    EXTRA_2("utiq"),
    EXTRA_3("gpid"),
    EXTRA_5("rewarded")
}
