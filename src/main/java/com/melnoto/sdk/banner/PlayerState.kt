package com.melnoto.sdk.banner

/**
 * States of the video player of a rewarded ad.
 */
enum class PlayerState {
    /**
     * The declared order sets each entry's ordinal; a new entry inserted in the middle shifts the
     * later ones.
     */
    INITIAL,
    PREPARE,
    PLAY,
    RESUMED,
    PAUSED
}
