/*
 * Shows the loaded ad in the owner's banner view, gated by the session settings, and reads and
 * writes shared AdController state: state, isReady, expirationTimer, presenter, sessionTracker and
 * hasStartedShow. On the normal path the expiration timer is cancelled and the viewability session
 * is started with the ad's verification resources. The ad slot is then attached to the banner
 * view, overlays are registered as friendly obstructions, tracking begins, the presenter moves
 * through PREPARE and PLAY and is started, and the presentation is updated. With no presenter, the
 * hosting activity is torn down instead.
 */
package com.melnoto.sdk.banner

import android.util.Log
import android.os.Bundle
import android.view.View
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.rewarded.TrackingEvent

/**
 * A Runnable that shows the loaded ad in the banner view.
 */
class BannerShowRunnable(private val owner: AdController) : Runnable {

    override fun run() {
        // sessionSettings must be set before this runnable runs, because the `!!` throws if it is
        // null.
        val session = owner.sessionSettings!!
        if (!session.isActive) {
            // For an inactive session the ad is only shown when showWhenInactive is set. Otherwise
            // the run ends without touching hasStartedShow.
            if (SessionSettings.showWhenInactive) {
                showAd()
            } else {
                return
            }
        } else {
            showAd()
        }
    }

    /**
     * Calling showAd directly skips the session check made in run.
     */
    fun showAd() {
        if (RtbLog.isLoggable(Log.DEBUG)) {
            RtbLog.log(Log.DEBUG, RtbLog.format(owner.bannerTag, "Banner did start showing ad"))
        }
        // 202: the ad is already on screen
        if (owner.state == 202) {
            if (RtbLog.isLoggable(Log.DEBUG)) {
                RtbLog.log(Log.DEBUG, RtbLog.format(owner.bannerTag, "Banner already displays on screen"))
            }
            return
        }
        // If either isReady or bannerView fails, only an error is logged, and hasStartedShow is
        // still set to true at the end.
        if (owner.isReady && owner.bannerView != null) {
            // The state is set before any further work, so a second call returns at the check
            // above even when the presenter turns out to be null.
            owner.state = 202
            if (owner.expirationTimer != null) {
                if (RtbLog.isLoggable(Log.DEBUG)) {
                    RtbLog.log(Log.DEBUG, RtbLog.format(owner.logTag, "Stop schedule expiration"))
                }
                // ExpirationListener.onComplete is what would otherwise clear isReady and set
                // state back to 200, so the timer is cancelled and its reference cleared once the
                // ad is shown.
                owner.expirationTimer!!.cancel()
                owner.expirationTimer = null
            }

            val presenter = owner.presenter
            if (presenter != null) {
                // This locks on the runnable instance, so it only serialises calls made through
                // this same BannerShowRunnable.
                synchronized(this) {
                    val content = presenter.vastAdData
                    // If vastAdData is null, nothing is attached or started, yet the state stays
                    // 202 and hasStartedShow still becomes true.
                    if (content != null) {
                        val contentView = owner.bannerView
                        owner.sessionTracker.start(contentView, content.verificationResources)
                        // bannerView was checked at the top but is read again here, so the `!!`
                        // relies on it not being cleared in between.
                        presenter.adSlot!!.attach(contentView!!)
                        //fetch video overlays
                        val friendlyObstructions = presenter.overlays
                        //register all present friendly elements
                        for ((view, purpose) in friendlyObstructions) {
                            // Overlay entries with a null view are skipped, and if adSession is
                            // null no obstruction is registered.
                            if (view != null) {
                                owner.sessionTracker.adSession?.addFriendlyObstruction(
                                    view,
                                    purpose,
                                    "Video controls"
                                )
                            }
                        }
                        //start the viewability tracking session
                        owner.sessionTracker.begin()
                        // The presenter is moved to PREPARE and then to PLAY before start is
                        // called.
                        presenter.transitionTo(PlayerState.PREPARE)
                        presenter.transitionTo(PlayerState.PLAY)
                        presenter.start()
                        AdController.updateAdPresentation(owner)
                    }
                }
            } else {
                if (RtbLog.isLoggable(Log.ERROR)) {
                    RtbLog.log(
                        Log.ERROR,
                        RtbLog.format(
                            owner.bannerTag,
                            "getAdController() is null and can not set attributes to banner view "
                        )
                    )
                }
                // With no presenter, the end card is hidden, ERROR and then VIDEO_DISMISS at
                // progress 0 are sent, and the hosting activity is closed.
                owner.adSlot?.let {
                    // The activity and its endCardLayout must be non-null here, or the `!!`
                    // throws.
                    val ctx = it.activity!!
                    ctx.endCardLayout!!.visibility = View.INVISIBLE
                    val broadcaster = ctx.broadcaster
                    // A null broadcaster only skips the two events; the activity is still marked
                    // for closing and finished.
                    broadcaster?.let { b ->
                        val extras = Bundle()
                        b.send(TrackingEvent.ERROR)
                        extras.putInt("rtbsdk_video_progress", 0)
                        b.sendWithExtras(TrackingEvent.VIDEO_DISMISS, extras)
                    }
                    ctx.closeRequested = true
                    it.activity.finish()
                }
            }
        } else {
            if (RtbLog.isLoggable(Log.ERROR)) {
                RtbLog.log(Log.ERROR, RtbLog.format(owner.bannerTag, "Banner is not ready"))
            }
        }
        // This is reached on the shown, teardown and not-ready paths, but not after the
        // inactive-session return or the early return for state 202.
        owner.hasStartedShow = true
    }
}
