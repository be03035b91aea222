/*
 * Rewarded video request settings, which add muteOnStart (false unless given) to the placement and
 * bundle IDs.
 */
package com.melnoto.sdk

public class RTBRewardedVideoRequestConfiguration(
    placementId: Int,
    bundleId: String,
    public val muteOnStart: Boolean = false
) : RTBAbstractRequestConfiguration(placementId, bundleId)
