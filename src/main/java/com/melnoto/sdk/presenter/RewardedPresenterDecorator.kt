package com.melnoto.sdk.presenter

import android.content.Intent
import com.melnoto.sdk.activity.AdContext
import com.melnoto.sdk.factory.ActionQueue
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.m0.JsEvaluator
import com.melnoto.sdk.model.AdFieldMap
import com.melnoto.sdk.rewarded.RewardedVideoAdapter

/**
 * Keeps the once-only state of a shown rewarded ad (opened, clicked, rewarded, end-card events)
 * and its trackers, and starts the activity that shows it.
 */
internal class RewardedPresenterDecorator(
    var controller: VastRewardedPresenter?,
    val uiQueue: ActionQueue,
    val trackingQueue: ActionQueue,
    val adapter: RewardedVideoAdapter
) {
    val logTag = LogTag { "RewardedPresenterDecorator" }
    var isDestroyed = false
    var rewardedPresenterListener: RewardedVideoAdapter? = null

    var opened = false
    var clicked = false
    var rewarded = false
    var customEndCardShown = false
    var customEndCardClicked = false
    var defaultEndCardShown = false
    var defaultEndCardClicked = false

    /**
     * Mirrors isDestroyed.
     */
    val destroyed: Boolean
        get() = isDestroyed

    /**
     * The video's trackers and the end card's.
     */
    val adTracker: ActionQueue?
        get() = trackingQueue

    val endCardTracker: ActionQueue
        get() = uiQueue

    /**
     * Shows the current ad (AdContext.currentAdData): its impression trackers go to the tracking
     * queue, its end card's to the UI queue, and the activity is started with the receiver's
     * broadcast id.
     */
    fun display() {
        val context = adapter.context
        // Both tracker lists are null when there is no current ad data or VAST data.
        trackingQueue.trackers = AdContext.currentAdData?.vastAdData?.impressionUrls?.map { AdFieldMap(it) }
        uiQueue.trackers = AdContext.currentAdData?.vastAdData?.endCardViewUrls?.map { AdFieldMap(it) }
        // Each queue gets its own evaluator, built from the adapter's context.
        trackingQueue.evaluator = JsEvaluator(context)
        uiQueue.evaluator = JsEvaluator(context)
        val intent = AdContext.intentFor(context)
            .putExtra(AdContext.BROADCAST_ID, controller?.receiver?.broadcastId ?: -1L)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
