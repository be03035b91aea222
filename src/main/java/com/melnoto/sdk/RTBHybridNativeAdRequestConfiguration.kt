/*
 * Hybrid request settings that add nothing beyond the placement and bundle ids.
 */
package com.melnoto.sdk

class RTBHybridNativeAdRequestConfiguration(
    placementId: Int,
    bundleId: String,
) : RTBAbstractRequestConfiguration(placementId, bundleId)
