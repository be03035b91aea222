package com.melnoto.sdk.rewarded

/**
 * What the rewarded presenter chain reports to RTBRewardedVideoAd.
 */
internal interface PresenterListener {
    fun onRewardedLoaded()

    /**
     * The error is nullable, so handlers must accept a null cause.
     */
    fun onRewardedLoadFailed(error: Throwable?)

    fun onRewardedOpened()

    fun onRewardedClosed()

    fun onRewardedClick()

    fun onReward()
}
