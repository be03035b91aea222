/*
 * Adds to the base request settings a flag that RTBFullscreenAd passes to its activity as
 * Force_native_close_button.
 */
package com.melnoto.sdk

class RTBFullscreenRequestConfiguration(
    placementId: Int,
    bundleId: String,

    val forceCloseButtonForMraid: Boolean = false
) : RTBAbstractRequestConfiguration(placementId, bundleId)
