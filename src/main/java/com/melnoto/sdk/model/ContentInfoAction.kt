package com.melnoto.sdk.model

/**
 * What a tap on the content-info icon does: open its click-through, or first show its text.
 */
enum class ContentInfoAction {
    OPEN,
    /**
     * Both info views in VastAd use EXPAND.
     */
    EXPAND
}
