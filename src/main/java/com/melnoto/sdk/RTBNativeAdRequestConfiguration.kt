/*
 * Request settings for native ads, holding only a placement ID and a bundle ID.
 */
package com.melnoto.sdk

public class RTBNativeAdRequestConfiguration(placementId: Int, bundleId: String): RTBAbstractRequestConfiguration(placementId, bundleId)
