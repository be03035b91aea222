package com.melnoto.sdk.l0

/**
 * Error codes of the VAST ad: code replaces [ERRORCODE] in the VAST error URLs, errorMessage is the
 * default message of an ErrorException.
 */
enum class ErrorCode(val code: Int, val errorMessage: String) {
    WRAPPER(300, "Wrapper error"),
    COMPANION(600, "Companion ad error"),
    /**
     * CACHE_ERROR and SHOW_FAILED share 405, so the code alone cannot tell them apart.
     */
    CACHE_ERROR(405, "Media file could not be cached"),
    EXPIRED(402, "Ad has expired"),
    SHOW_FAILED(405, "Ad could not be shown"),
    WARNING(900, "Warning")
}
