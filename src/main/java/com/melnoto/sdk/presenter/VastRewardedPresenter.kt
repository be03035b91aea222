package com.melnoto.sdk.presenter

import android.content.Context
import com.melnoto.sdk.model.VastAd
import com.melnoto.sdk.rewarded.RewardedReceiver

/**
 * The controller of one rewarded VAST ad. Its receiver, registered with the ActionRegistry, hears
 * the activity's broadcasts and passes the video events on through the decorator to the adapter.
 */
internal class VastRewardedPresenter(val context: Context, val vastAd: VastAd) {
    var presenterDecorator: RewardedPresenterDecorator? = null
    /**
     * Video events go through this field. The rewardedPresenter and endCardPresenter getters read
     * presenterDecorator instead.
     */
    var rewardedPresenterDecorator: RewardedPresenterDecorator? = null
    var isDestroyed = false

    /**
     * Created and registered at construction. controller is set before register, so a broadcast
     * always finds it. A receiver with no actionRegistry throws here.
     */
    var receiver: RewardedReceiver? = RewardedReceiver(context).also {
        it.controller = this
        it.actionRegistry!!.register(it, it.intentFilter)
    }

    val rewardedPresenter: RewardedPresenterDecorator?
        get() = presenterDecorator

    val endCardPresenter: RewardedPresenterDecorator?
        get() = presenterDecorator

    /**
     * This and the other event methods do nothing while rewardedPresenterDecorator is null.
     */
    fun onVideoStarted() {
        rewardedPresenterDecorator?.adapter?.onVideoStarted()
    }

    fun onVideoSkipped() {
        rewardedPresenterDecorator?.adapter?.onVideoSkipped()
    }

    fun onVideoFinished() {
        rewardedPresenterDecorator?.adapter?.onVideoFinished()
    }

    fun onVideoError(progressPercentage: Int) {
        rewardedPresenterDecorator?.adapter?.onVideoError(progressPercentage)
    }

    fun onVideoDismissed(progressPercentage: Int) {
        rewardedPresenterDecorator?.adapter?.onVideoDismissed(progressPercentage)
    }
}
