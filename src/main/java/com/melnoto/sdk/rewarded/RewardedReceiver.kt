/*
 * Listens for rewarded-ad broadcasts, drops any whose broadcastId differs from the random id
 * chosen here, and turns each remaining action into a TrackingEvent that drives the
 * VastRewardedPresenter stored in controller. The open, click and reward callbacks and the
 * end-card show and click flags take effect at most once, by checking a flag on the rewarded or
 * end-card presenter and then setting it. Impression trackers are fired from the tracker lists
 * only while not yet marked tracked, and video lifecycle events are forwarded to the controller.
 * No broadcast has any effect until controller is set, and setting released (or isDestroyed) makes
 * the receiver ignore everything after.
 */
package com.melnoto.sdk.rewarded

import android.util.Log
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import com.melnoto.sdk.activity.AdContext
import com.melnoto.sdk.callback.HttpRequester
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.m0.NullResponseListener
import com.melnoto.sdk.factory.ActionRegistry
import com.melnoto.sdk.factory.TrackingType
import com.melnoto.sdk.model.AdFieldMap
import com.melnoto.sdk.l0.ErrorException
import com.melnoto.sdk.l0.ErrorCode
import com.melnoto.sdk.presenter.VastRewardedPresenter
import java.util.HashMap
import java.util.Random

internal class RewardedReceiver(context: Context) : BroadcastReceiver() {
    /**
     * Random id for this receiver; a RewardedBroadcaster must be constructed with this same value
     * for its broadcasts to pass onReceive.
     */
    internal val broadcastId: Long
    internal val actionRegistry: ActionRegistry?
    internal var controller: VastRewardedPresenter? = null
    /**
     * Built in init with every action that onReceive maps; the receiver does not register itself
     * with this filter here.
     */
    internal val intentFilter: IntentFilter
    /**
     * Once true, onReceive returns immediately for every broadcast; isDestroyed reads and writes
     * this same flag.
     */
    internal var released: Boolean = false
    internal var isDestroyed: Boolean
        get() = released
        set(value) {
            released = value
        }

    init {
        broadcastId = Random().nextLong()
        // Shared registry, created on first use
        actionRegistry = synchronized(ActionRegistry.lock) {
            // The null check runs inside the lock, so two receivers built at the same time cannot
            // each create a registry.
            if (ActionRegistry.instance == null) {
                ActionRegistry.instance = ActionRegistry(context.applicationContext)
            }
            ActionRegistry.instance
        }
        // Two actions use the interstitial prefix rather than the rewarded one; they still arrive
        // here and map to the end-card load events.
        intentFilter = IntentFilter().apply {
            addAction("com.melnoto.sdk.rewarded.open")
            addAction("com.melnoto.sdk.rewarded.click")
            addAction("com.melnoto.sdk.rewarded.close")
            addAction("com.melnoto.sdk.rewarded.video_start")
            addAction("com.melnoto.sdk.rewarded.video_skip")
            addAction("com.melnoto.sdk.rewarded.video_finish")
            addAction("com.melnoto.sdk.rewarded.video_dismiss")
            addAction("com.melnoto.sdk.rewarded.video_error")
            addAction("com.melnoto.sdk.rewarded.custom_end_card_show")
            addAction("com.melnoto.sdk.rewarded.custom_end_card_click")
            addAction("com.melnoto.sdk.rewarded.default_end_card_show")
            addAction("com.melnoto.sdk.rewarded.default_end_card_click")
            addAction("com.melnoto.sdk.interstitial.end_card_load_success")
            addAction("com.melnoto.sdk.interstitial.end_card_load_failure")
            addAction("com.melnoto.sdk.rewarded.error")
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A receiver with no controller yet, or one already released, ignores every broadcast,
        // including those carrying its own id.
        if (released || controller == null) {
            return
        }
        // Intents lacking the extra read as -1, so they are dropped unless this receiver's random
        // id happens to be -1.
        val broadcastId = intent.getLongExtra(AdContext.BROADCAST_ID, -1L)
        // Ignore broadcasts sent for another rewarded instance
        if (this.broadcastId != broadcastId) {
            return
        }
        // Read once into a local so the rest of the method works with the same presenter.
        val presenter = controller!!
        val action = intent.action
        // Plain string comparison; an action outside this list, or a null action, becomes OTHER
        // and falls through to the empty else branch.
        val trackingEvent: TrackingEvent =
            if ("com.melnoto.sdk.rewarded.open" == action) {
                TrackingEvent.OPEN
            } else if ("com.melnoto.sdk.rewarded.click" == action) {
                TrackingEvent.CLICK
            } else if ("com.melnoto.sdk.rewarded.close" == action) {
                TrackingEvent.CLOSE
            } else if ("com.melnoto.sdk.rewarded.video_start" == action) {
                TrackingEvent.VIDEO_START
            } else if ("com.melnoto.sdk.rewarded.video_skip" == action) {
                TrackingEvent.VIDEO_SKIP
            } else if ("com.melnoto.sdk.rewarded.video_finish" == action) {
                TrackingEvent.VIDEO_FINISH
            } else if ("com.melnoto.sdk.rewarded.video_dismiss" == action) {
                TrackingEvent.VIDEO_DISMISS
            } else if ("com.melnoto.sdk.rewarded.video_error" == action) {
                TrackingEvent.VIDEO_ERROR
            } else if ("com.melnoto.sdk.rewarded.error" == action) {
                TrackingEvent.ERROR
            } else if ("com.melnoto.sdk.rewarded.custom_end_card_show" == action) {
                TrackingEvent.CUSTOM_END_CARD_SHOW
            } else if ("com.melnoto.sdk.rewarded.custom_end_card_click" == action) {
                TrackingEvent.CUSTOM_END_CARD_CLICK
            } else if ("com.melnoto.sdk.rewarded.default_end_card_show" == action) {
                TrackingEvent.DEFAULT_END_CARD_SHOW
            } else if ("com.melnoto.sdk.rewarded.default_end_card_click" == action) {
                TrackingEvent.DEFAULT_END_CARD_CLICK
            } else if ("com.melnoto.sdk.interstitial.end_card_load_success" == action) {
                TrackingEvent.END_CARD_LOAD_SUCCESS
            } else if ("com.melnoto.sdk.interstitial.end_card_load_failure" == action) {
                TrackingEvent.END_CARD_LOAD_FAILURE
            } else {
                TrackingEvent.OTHER
            }
        val extras = intent.extras
        // Throws if the controller's receiver is still null, so the controller must have it set
        // before events arrive.
        presenter.receiver!!
        val rewardedPresenter = presenter.rewardedPresenter
        val endCardPresenter = presenter.endCardPresenter
        // Without a rewarded presenter every event is dropped, including the video events that
        // only use the controller.
        if (rewardedPresenter == null) {
            return
        }
        when (trackingEvent) {
            TrackingEvent.OPEN -> {
                // The opened flag, set at the end of this branch, limits onRewardedOpened to one
                // call per presenter.
                if (rewardedPresenter.destroyed || rewardedPresenter.opened) {
                    return
                }
                // adTracker must be non-null here, or the branch throws before the listener is
                // told.
                val eventTracker = rewardedPresenter.adTracker!!
                val trackers: List<AdFieldMap?>? = eventTracker.trackers
                val type: TrackingType = TrackingType.IMPRESSION
                // An impression already marked tracked skips the tracker list, so each tracker is
                // fired at most once per tracker object.
                if (eventTracker.impressionTracked) {
                    eventTracker.impressionTracked = true
                } else {
                    if (trackers != null && trackers.isNotEmpty()) {
                        // Null entries are skipped; an entry may carry both a url and js, and then
                        // both are fired, url first.
                        trackers.forEach { tracker ->
                            tracker?.let {
                                if (!TextUtils.isEmpty(it.getValue("url"))) {
                                    if (RtbLog.isLoggable(Log.DEBUG)) {
                                        RtbLog.log(
                                            Log.DEBUG,
                                            RtbLog.format(
                                                eventTracker.logTag,
                                                "Tracking ${type} url" + ": ${it.getValue("url")}"
                                            )
                                        )
                                    }
                                    val evaluator = eventTracker.evaluator!!
                                    // The system http.agent property supplies the User-Agent; when
                                    // it is empty or missing, the request goes out with no
                                    // headers.
                                    val userAgent = System.getProperty("http.agent")
                                    val headers = HashMap<String, String>()
                                    if (!TextUtils.isEmpty(userAgent)) {
                                        headers["User-Agent"] = userAgent
                                    }
                                    // The response goes to a NullResponseListener labelled
                                    // IMPRESSION.
                                    HttpRequester.fetch(
                                        evaluator.context,
                                        it.getValue("url")!!,
                                        headers,
                                        false,
                                        true,
                                        NullResponseListener("IMPRESSION")
                                    )
                                }
                                if (!TextUtils.isEmpty(it.getValue("js"))) {
                                    if (RtbLog.isLoggable(Log.DEBUG)) {
                                        RtbLog.log(
                                            Log.DEBUG,
                                            RtbLog.format(
                                                eventTracker.logTag,
                                                "Tracking ${type} js" + ": ${it.getValue("js")}"
                                            )
                                        )
                                    }
                                    // The js snippet is handed to the same evaluator whose context
                                    // is used for the url request.
                                    eventTracker.evaluator!!.evaluate(it.getValue("js"))
                                }
                            }
                        }
                    }
                    // Set even when the list is null or empty, so an empty list still counts as
                    // tracked.
                    eventTracker.impressionTracked = true
                }
                val cb = rewardedPresenter.adapter.adListener
                // The listener is called before opened is set, so if it throws, a later OPEN
                // broadcast calls it again, while the trackers, already marked, stay quiet.
                cb.onRewardedOpened()
                rewardedPresenter.opened = true
            }

            TrackingEvent.CLICK -> {
                if (rewardedPresenter.destroyed || rewardedPresenter.clicked) {
                    return
                }
                val eventTracker = rewardedPresenter.adTracker
                // Only the clickTracked flag changes; no click tracker url or js is fired in this
                // branch.
                if (!eventTracker!!.clickTracked) {
                    eventTracker.clickTracked = true
                }
                val cb = rewardedPresenter.adapter.adListener
                cb.onRewardedClick()
                // Like opened, clicked limits onRewardedClick to one call per presenter.
                rewardedPresenter.clicked = true
            }

            TrackingEvent.CLOSE -> {
                // Close has no once-only flag: every close broadcast reaches onRewardedClosed
                // while the presenter is not destroyed.
                if (rewardedPresenter.destroyed) {
                    return
                }
                val cb = rewardedPresenter.adapter.adListener
                cb.onRewardedClosed()
            }

            // The four video events go to the controller without checking
            // rewardedPresenter.destroyed.
            TrackingEvent.VIDEO_START -> presenter.onVideoStarted()
            TrackingEvent.VIDEO_SKIP -> presenter.onVideoSkipped()
            // Progress comes from the rtbsdk_video_progress extra; with no extras or no such key
            // the value is -1, so an error broadcast without extras reports -1.
            TrackingEvent.VIDEO_ERROR -> presenter.onVideoError(extras?.getInt("rtbsdk_video_progress", -1) ?: -1)
            // Same progress rule as VIDEO_ERROR, written out as an explicit null check.
            TrackingEvent.VIDEO_DISMISS ->
                if (extras != null) {
                    presenter.onVideoDismissed(extras.getInt("rtbsdk_video_progress", -1))
                } else {
                    presenter.onVideoDismissed(-1)
                }

            TrackingEvent.VIDEO_FINISH -> {
                // onReward runs only for a live presenter and before rewarded is set, so a second
                // finish broadcast grants nothing more.
                if (!rewardedPresenter.destroyed && !rewardedPresenter.rewarded) {
                    rewardedPresenter.adapter.adListener.onReward()
                    rewardedPresenter.rewarded = true
                }
                // Called on every finish broadcast, even when the presenter is destroyed or
                // already rewarded.
                presenter.onVideoFinished()

            }

            // An error is treated as a show failure and reported to the adapter as SHOW_FAILED.
            TrackingEvent.ERROR -> {
                // A destroyed presenter swallows the error, so the adapter hears of no failure
                // after teardown.
                if (rewardedPresenter.destroyed) {
                    return
                }
                if (RtbLog.isLoggable(Log.DEBUG)) {
                    RtbLog.log(Log.DEBUG, RtbLog.format(rewardedPresenter.logTag, "Rewarded error"))
                }
                // Nothing marks the error as reported, so each error broadcast calls handleError
                // again.
                rewardedPresenter.adapter.handleError(ErrorException(ErrorCode.SHOW_FAILED))
            }

            TrackingEvent.CUSTOM_END_CARD_SHOW -> {
                // Each end-card show and click branch needs an end-card presenter that exists, is
                // not destroyed and has not yet seen this event; otherwise it does nothing.
                if (endCardPresenter != null && !endCardPresenter.destroyed && !endCardPresenter.customEndCardShown) {
                    // Uses endCardTracker with the same impression routine as OPEN, so its
                    // trackers fire once and the impression flag is set even for an empty list.
                    val eventTracker = endCardPresenter.endCardTracker
                    val declaredTrackers: List<AdFieldMap?>? = eventTracker.trackers
                    val type: TrackingType = TrackingType.IMPRESSION
                    if (eventTracker.impressionTracked) {
                        eventTracker.impressionTracked = true
                    } else {
                        if (declaredTrackers != null && declaredTrackers.isNotEmpty()) {
                            declaredTrackers.forEach { tracker ->
                                tracker?.let {
                                    // Each entry fires url then js, as in OPEN; a missing
                                    // evaluator throws only when an entry carries a url or js.
                                    if (!TextUtils.isEmpty(it.getValue("url"))) {
                                        if (RtbLog.isLoggable(Log.DEBUG)) {
                                            RtbLog.log(
                                                Log.DEBUG,
                                                RtbLog.format(
                                                    eventTracker.logTag,
                                                    "Tracking ${type} url" + ": ${it.getValue("url")}"
                                                )
                                            )
                                        }
                                        val evaluator = eventTracker.evaluator!!
                                        val userAgent = System.getProperty("http.agent")
                                        val headers = HashMap<String, String>()
                                        if (!TextUtils.isEmpty(userAgent)) {
                                            headers["User-Agent"] = userAgent
                                        }
                                        HttpRequester.fetch(
                                            evaluator.context,
                                            it.getValue("url")!!,
                                            headers,
                                            false,
                                            true,
                                            NullResponseListener("IMPRESSION")
                                        )
                                    }
                                    if (!TextUtils.isEmpty(it.getValue("js"))) {
                                        if (RtbLog.isLoggable(Log.DEBUG)) {
                                            RtbLog.log(
                                                Log.DEBUG,
                                                RtbLog.format(
                                                    eventTracker.logTag,
                                                    "Tracking ${type} js" + ": ${it.getValue("js")}"
                                                )
                                            )
                                        }
                                        eventTracker.evaluator!!.evaluate(it.getValue("js"))
                                    }
                                }
                            }
                        }
                        eventTracker.impressionTracked = true
                    }
                    // Set only after the trackers have fired, so an exception while firing leaves
                    // both flags false and a later show broadcast fires the whole list again.
                    endCardPresenter.customEndCardShown = true
                }
            }

            TrackingEvent.CUSTOM_END_CARD_CLICK -> {
                // As with the rewarded CLICK, only clickTracked and customEndCardClicked change
                // here; no tracker is fired.
                if (endCardPresenter != null && !endCardPresenter.destroyed && !endCardPresenter.customEndCardClicked) {
                    val eventTracker = endCardPresenter.endCardTracker
                    if (!eventTracker.clickTracked) {
                        eventTracker.clickTracked = true
                    }
                    endCardPresenter.customEndCardClicked = true
                }

            }

            // Default end-card events only set their flag; they fire no tracker and call no
            // listener.
            TrackingEvent.DEFAULT_END_CARD_SHOW -> {
                if (endCardPresenter != null && !endCardPresenter.destroyed && !endCardPresenter.defaultEndCardShown) {
                    endCardPresenter.defaultEndCardShown = true
                }
            }

            TrackingEvent.DEFAULT_END_CARD_CLICK -> {
                if (endCardPresenter != null && !endCardPresenter.destroyed && !endCardPresenter.defaultEndCardClicked) {
                    endCardPresenter.defaultEndCardClicked = true
                }
            }

            // The end-card load events and other actions are not handled.
            else -> {}
        }
    }
}
