package com.melnoto.sdk.factory

/**
 * The tag of the SDK's log lines written straight to android.util.Log.
 */
internal object LogConfig {
    /**
     * A compile-time constant, so callers inline the value.
     */
    const val TAG = "RTBSdk"
}
