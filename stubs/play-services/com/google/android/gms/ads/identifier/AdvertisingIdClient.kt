// Stand-in for Google Play services' advertising-id client, which cannot be had here. This device
// has one advertising id, made at random the first time it is asked for; ad tracking is not limited.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    private val deviceInfo by lazy { Info(UUID.randomUUID().toString(), false) }

    /**
     * Unlike Play services, this returns at once, even on the main thread.
     */
    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info = deviceInfo
}
