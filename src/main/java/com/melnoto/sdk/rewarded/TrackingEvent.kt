/*
 * Each constant carries the action string of one rewarded broadcast. Because all the strings are
 * distinct, an action maps back to exactly one constant, and the sending and receiving sides must
 * use the same one.
 */
package com.melnoto.sdk.rewarded

/**
 * The rewarded broadcasts and their actions.
 */
enum class TrackingEvent(val action: String) {
    OPEN("com.melnoto.sdk.rewarded.open"),
    CLICK("com.melnoto.sdk.rewarded.click"),
    CLOSE("com.melnoto.sdk.rewarded.close"),
    ERROR("com.melnoto.sdk.rewarded.error"),
    VIDEO_ERROR("com.melnoto.sdk.rewarded.video_error"),
    VIDEO_START("com.melnoto.sdk.rewarded.video_start"),
    VIDEO_SKIP("com.melnoto.sdk.rewarded.video_skip"),
    VIDEO_DISMISS("com.melnoto.sdk.rewarded.video_dismiss"),
    VIDEO_FINISH("com.melnoto.sdk.rewarded.video_finish"),
    CUSTOM_END_CARD_SHOW("com.melnoto.sdk.rewarded.custom_end_card_show"),
    CUSTOM_END_CARD_CLICK("com.melnoto.sdk.rewarded.custom_end_card_click"),
    DEFAULT_END_CARD_SHOW("com.melnoto.sdk.rewarded.default_end_card_show"),
    DEFAULT_END_CARD_CLICK("com.melnoto.sdk.rewarded.default_end_card_click"),
    /**
     * These two actions use the interstitial prefix, so a filter built from the prefix of the
     * other actions would not match them.
     */
    END_CARD_LOAD_SUCCESS("com.melnoto.sdk.interstitial.end_card_load_success"),
    END_CARD_LOAD_FAILURE("com.melnoto.sdk.interstitial.end_card_load_failure"),
    OTHER("com.melnoto.sdk.rewarded.other")
}
