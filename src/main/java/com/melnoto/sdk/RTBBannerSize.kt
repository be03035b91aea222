/*
 * Width and height of a banner, with presets and an id lookup that stay internal to the module
 * because the companion is internal.
 */
package com.melnoto.sdk

import java.io.Serializable

@Suppress("unused")
public class RTBBannerSize(public val width: Int, public val height: Int) : Serializable {
    internal companion object {

        public val banner320x50: RTBBannerSize = RTBBannerSize(320, 50)
        public val banner300x250: RTBBannerSize = RTBBannerSize(300, 250)
        public val banner728x90: RTBBannerSize = RTBBannerSize(728, 90)

        /**
         * Maps 0, 1 and 2 to the 320x50, 300x250 and 728x90 presets; any other id throws
         * IllegalAccessException.
         */
        @Throws(IllegalAccessException::class)
        public fun fromParams(id: Int): RTBBannerSize {
            return when (id) {
                0 -> banner320x50
                1 -> banner300x250
                2 -> banner728x90
                else -> throw IllegalAccessException("Unsupported banner size")
            }
        }
    }
}
