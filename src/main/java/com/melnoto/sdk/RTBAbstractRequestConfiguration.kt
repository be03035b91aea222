/*
 * Holds the placement and bundle ids of a request, plus optional targeting, gpid, bid floor and
 * seller id.
 */
package com.melnoto.sdk

public abstract class RTBAbstractRequestConfiguration
internal constructor(public val placementId: Int, public val bundleId: String) {

    public var userTargeting: RTBUserTargeting? = null

    public var gpid: String? = null

    public var bidFloor: Float? = null

    public var sellerId: String? = null
}
