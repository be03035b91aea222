package com.melnoto.sdk

/**
 * Adds no settings beyond the placement id and bundle id of the base configuration; the banner
 * size is passed to the load call.
 */
public class RTBBannerRequestConfiguration(placementId: Int, bundleId: String) : RTBAbstractRequestConfiguration(placementId, bundleId)
