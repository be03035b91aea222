package com.melnoto.sdk.vast

import com.melnoto.sdk.banner.PlayerInfo

/**
 * The "VAST parsed / failed" callback of AdLoader: onAdParamsReady with the parsed ad, or an error.
 */
interface VastAdLoadListener {
    fun onAdParamsReady(adParams: VastAdData, tag: String?)

    fun onCacheError(message: PlayerInfo)

    /**
     * Defaults to onCacheError, so implementers need only that one for both kinds of failure.
     */
    fun onError(info: PlayerInfo) = onCacheError(info)
}

/**
 * The same callback under the names the controller side uses.
 */
interface VastEventListener : VastAdLoadListener {
    fun onAdParams(adParams: VastAdData, extra: String?)

    fun onPlayerInfo(message: PlayerInfo)

    /**
     * Implementers supply onAdParams and onPlayerInfo; these bridges route the loader's calls to
     * them.
     */
    override fun onAdParamsReady(adParams: VastAdData, tag: String?) = onAdParams(adParams, tag)

    override fun onCacheError(message: PlayerInfo) = onPlayerInfo(message)
}
