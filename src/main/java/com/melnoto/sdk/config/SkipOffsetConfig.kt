package com.melnoto.sdk.config

/**
 * Seconds before the skip and close buttons of an end card appear; negative shows them at once.
 */
class SkipOffsetConfig(val seconds: Int)
