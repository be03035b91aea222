package com.melnoto.sdk.banner

import android.os.Bundle
import com.melnoto.sdk.activity.AdViewListener
import com.melnoto.sdk.activity.ClickListener
import com.melnoto.sdk.callbacks.ActivityCallbacks
import com.melnoto.sdk.helpers.AdRequestContext
import com.melnoto.sdk.helpers.CacheState
import com.melnoto.sdk.internal.vast.rewarded.activity.VastRewardedActivity
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.model.ContentItem
import com.melnoto.sdk.model.VastAd
import com.melnoto.sdk.rewarded.TrackingEvent
import com.melnoto.sdk.screen.ScreenSize
import com.melnoto.sdk.timer.CountdownTimer
import com.melnoto.sdk.vast.AdLoader
import com.melnoto.sdk.vast.VastAdData
import java.io.File

/**
 * Controls the rewarded ad shown in a VastRewardedActivity: it holds the cached ad and its
 * expiry, builds the slot and presenter that play it, and shows it in the banner view.
 * state: 0 ready, 202 on screen, 200 expired; status 200 once released.
 */
class AdController internal constructor(
    val activity: VastRewardedActivity?,
    val vastAd: VastAd?,
    private val callbacks: ActivityCallbacks,
    private val bannerListener: BannerListener
) {
    val tag = LogTag { "AdController" }
    val controllerTag = LogTag { "ViewControllerVast" }
    val timerTag = LogTag { "EndCardTimer" }
    val bannerTag = LogTag { "BannerView" }
    val logTag = LogTag { "VastAdController" }

    var autoPlay = false
    var viewListener: AdViewListener? = null
    var clickListener: ClickListener? = null
    internal var presenter: AdPresenter? = null
    var bannerView: BannerView? = null
    internal var adSlot: com.melnoto.sdk.vast2.AdSlot? = null
    var isReady = false
    var isActive = true
    var state = 0
    var status = 0
    var hasStartedShow = false
    var expirationTimer: CountdownTimer? = null
    internal val sessionTracker = SessionTracker()
    val sessionSettings: SessionSettings? = SessionSettings.instance
    /**
     * Building the controller needs a non-null activity; activity!! throws otherwise.
     */
    var requestContext = AdRequestContext(activity!!, VastAdData(), null)

    /**
     * The cached ad; a cached video makes the controller ready until it expires.
     */
    var adData: AdData? = null
        set(value) {
            field = value
            // A value with no video path is stored without changing isReady or the expiry timer.
            val path = value?.videoFilePath ?: return
            requestContext = AdRequestContext(activity!!, value.vastAdData ?: VastAdData(), null).also {
                it.videoFile = CacheState(File(path))
            }
            isReady = true
            scheduleExpiration()
        }

    private fun scheduleExpiration() {
        // Cancelled first so only one expiry timer runs; each newly cached ad restarts the full
        // window.
        expirationTimer?.cancel()
        expirationTimer = CountdownTimer(EXPIRATION_MS, ExpirationListener(this), EXPIRATION_MS).start()
    }

    fun attachBannerView(view: BannerView?) {
        bannerView = view
        // clickListener is read at tap time, so a listener set later still applies.
        view?.setOnClickListener { clickListener?.onClick(it) }
    }

    /**
     * Builds the slot and presenter once and shows the ad in the banner view.
     */
    fun startAd() {
        // Created on the first call only; later calls reuse the same presenter and slot.
        if (presenter == null) {
            val slot = com.melnoto.sdk.vast2.AdSlot(activity)
            val adPresenter = AdPresenter(this, slot)
            slot.presenter = adPresenter
            presenter = adPresenter
            adSlot = slot
            bannerView?.visibilityListener = com.melnoto.sdk.vast2.VisibilityListener(slot)
        }
        val show = BannerShowRunnable(this)
        // Runs only with autoPlay: posted to the view's queue, or run at once when there is no
        // banner view.
        if (autoPlay) bannerView?.post(show) ?: show.run()
    }

    /**
     * An expired ad is loaded again from its VAST; a ready one is shown.
     */
    fun resumeAd() {
        if (isReady) {
            startAd()
            return
        }
        // Not ready: the VAST is loaded again for the screen size in pixels.
        val activity = activity ?: return
        val metrics = activity.resources.displayMetrics
        AdLoader(activity, ScreenSize(metrics.widthPixels, metrics.heightPixels))
            .load(vastAd?.vast, AdParamsListener(this))
    }

    fun onAdParams(adParams: VastAdData) {
        val activity = activity ?: return
        // The new request replaces requestContext before caching starts; events come back through
        // VideoEventAdapter.
        AdRequestContext(activity, adParams, VideoEventAdapter(this)).also { requestContext = it }.cache()
    }

    /**
     * A file cached again for this ad: the ad is ready and shown.
     */
    fun onEvent(eventName: String?, content: ContentItem?, extra: String?) {
        // Ignored until an ad has been set once.
        val current = adData ?: return
        activity?.runOnUiThread {
            // A given extra replaces the video path and content replaces the content item; going
            // through the setter restarts expiry.
            adData = AdData(current.ad, current.vastAdData, extra ?: current.videoFilePath, content ?: current.contentItem, current.endCardFilePath)
            state = 0
            activity.contentView?.visibility = android.view.View.VISIBLE
            startAd()
        }
        // Logged on the calling thread, possibly before the UI block has run.
        RtbLog.d(logTag) { "Cached again: $eventName" }
    }

    fun onPlayerInfo(info: PlayerInfo) {
        RtbLog.e(logTag) { info.message }
        activity?.runOnUiThread {
            activity.rewardedBroadcaster?.let {
                it.send(TrackingEvent.ERROR)
                // The dismiss is reported with progress 0.
                it.sendWithExtras(TrackingEvent.VIDEO_DISMISS, Bundle().apply { putInt("rtbsdk_video_progress", 0) })
            }
            // Set before finish so the close counts as requested.
            activity.closeRequested = true
            activity.finish()
        }
    }

    /**
     * The expiry timer is not cancelled here.
     */
    fun cleanup() {
        presenter?.progressTracker?.stop()
        presenter?.closeButtonTimer?.stop()
        bannerView?.removeAllViews()
    }

    fun notifyStatusChanged() = bannerListener.onStatusChanged(status)

    companion object {
        // 30 * 60 * 1000 = 1,800,000 ms, thirty minutes.
        private const val EXPIRATION_MS = 30 * 60 * 1000L

        /**
         * Applies the ad's settings to what is on screen: the start muted flag.
         */
        fun updateAdPresentation(owner: AdController) {
            owner.presenter?.handleSetMute(owner.vastAd?.muteOnStart)
            owner.activity?.contentView?.visibility = android.view.View.VISIBLE
        }
    }
}
