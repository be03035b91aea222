package com.melnoto.sdk.macro

/**
 * The macros of a VAST ad's tracking URLs; urlResolver fills the device and user ones.
 */
internal class VastMacros {
    /**
     * Each VastMacros has its own UrlMacros, so the user agent is built once per instance.
     */
    val urlResolver = UrlMacros()
}
