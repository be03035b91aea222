/*
 * Hosts a rewarded VAST video: onCreate locks the current orientation, marks the shared
 * SessionSettings foreground and active, builds a BannerView and AdController from the inherited
 * vastAd and adData, and posts startController one second later. With no ad, or on any exception
 * during setup, listeners get ERROR then VIDEO_DISMISS with progress 0 and the activity finishes.
 * onPause and onResume pause and resume playback, and they freeze and restart the end-card skip
 * and close timers by saving remaining time against elapsedRealtime. onDestroy tears down the
 * controller, presenter, player, end cards and ad session in turn. The back key closes the ad only
 * when canDismiss allows it.
 */
package com.melnoto.sdk.internal.vast.rewarded.activity

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import com.melnoto.sdk.activity.AdContext
import com.melnoto.sdk.activity.AdViewListener
import com.melnoto.sdk.activity.ClickListener
import com.melnoto.sdk.banner.AdController
import com.melnoto.sdk.banner.BannerListener
import com.melnoto.sdk.banner.BannerView
import com.melnoto.sdk.banner.PlayerState
import com.melnoto.sdk.banner.SessionSettings
import com.melnoto.sdk.callbacks.ActivityCallbacks
import com.melnoto.sdk.helpers.TrackingFirer
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.rewarded.TrackingEvent
import java.util.LinkedList

class VastRewardedActivity : AdContext(), ActivityCallbacks, BannerListener {

    val tagSupplier = LogTag { "VastRewardedActivity" }
    /**
     * Stays false until the first onResume, so that call skips resume logic because startRunnable
     * starts playback; onDestroy sets it back to false.
     */
    var resumed = false
    /**
     * Held as one instance so onDestroy can remove exactly this callback from videoView if the
     * activity closes within the start delay.
     */
    private val startRunnable = Runnable { startController(this) }
    /**
     * Set in onCreate only when adData has a content item with non-empty unsanitizedContent, and
     * it also drives hasEndCard.
     */
    var isSkippable = false
    var videoView: BannerView? = null
    var sessionSettings: SessionSettings? = null
    val viewListener = AdViewListener(this)
    val clickListener = ClickListener(this)

    /**
     * End-card timers are paused and resumed only when this is true.
     */
    override val hasEndCard: Boolean
        get() = isSkippable

    override fun onCreate(savedInstanceState: Bundle?) {
        // The requested orientation is pinned to whatever the device shows now; any other
        // orientation value leaves it unchanged.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Set before super.onCreate so the flag is already in place when the base class's onCreate
        // runs.
        fullscreenRequested = true

        super.onCreate(savedInstanceState)

        // SessionSettings is a shared instance; onPause and onResume toggle isInForeground, and
        // onDestroy clears both flags.
        sessionSettings = SessionSettings.instance
        sessionSettings!!.isInForeground = true
        sessionSettings!!.isActive = true

        try {
            // With no ad to show, listeners get ERROR and then VIDEO_DISMISS with zero progress before
            // the activity finishes.
            if (vastAd == null) {
                if (rewardedBroadcaster != null) {
                    val closeParams = Bundle().apply {
                        // ERROR is sent while the bundle is being built, so it always goes out
                        // before VIDEO_DISMISS.
                        rewardedBroadcaster?.send(TrackingEvent.ERROR)
                        putInt("rtbsdk_video_progress", 0)
                    }
                    rewardedBroadcaster?.sendWithExtras(TrackingEvent.VIDEO_DISMISS, closeParams)
                }
                closeRequested = true
                finish()
                return
            }

            // contentView is assumed non-null; if it is null, the exception lands in the catch
            // block and takes the error path.
            videoView = BannerView(this)
            contentView!!.addView(videoView)

            // This activity serves as context and as both listener arguments; autoPlay lets the
            // controller play as soon as startAd runs.
            adController = AdController(this, vastAd, this, this)
            adController?.apply {
                autoPlay = true
                attachBannerView(this@VastRewardedActivity.videoView)
                viewListener = this@VastRewardedActivity.viewListener
                clickListener = this@VastRewardedActivity.clickListener
            }
            // onResume later hides this view again when it resumes a controller that is not ready.
            contentView!!.visibility = View.VISIBLE

            val aData = adData
            if (aData != null) {
                // adData is handed to the controller before the delayed start, so startAd sees it.
                adController!!.adData = aData
                val vastAdData = aData.vastAdData
                if (vastAdData != null) {
                    val icon = vastAdData.icon
                    if (icon != null) {
                        setIcon(icon)
                    }
                }
                val item = aData.contentItem
                // A null vastAd leaves isSkippable false through the elvis default, and so does
                // content that is null or empty.
                if (item != null && !TextUtils.isEmpty(item.unsanitizedContent)) {
                    isSkippable = vastAd?.isEnabled ?: false
                }
            }
            // start the ad one second after the view has been set up
            videoView!!.postDelayed(startRunnable, 1000)

        } catch (e: Exception) {
            // Any exception from setup, including a failed non-null assertion, ends here.
            RtbLog.e(tagSupplier) { "Error in onCreate(): ${e.message}" }

            // This runs only with a broadcaster and sends the same ERROR then VIDEO_DISMISS pair
            // as the no-ad path.
            rewardedBroadcaster?.run {
                val closeParams = Bundle().apply {
                    rewardedBroadcaster?.send(TrackingEvent.ERROR)
                    putInt("rtbsdk_video_progress", 0)
                }
                rewardedBroadcaster?.sendWithExtras(TrackingEvent.VIDEO_DISMISS, closeParams)
            }
            // closeRequested is set before finish so onPause skips its pause handling during the
            // close.
            closeRequested = true
            finish()
        }
    }

    override fun onDestroy() {
        val sessionSettings = sessionSettings
        // onCreate assigns sessionSettings before anything that can fail, so it is set by the time
        // destroy runs.
        sessionSettings!!.isInForeground = false
        sessionSettings.isActive = false
        // Removing the pending start keeps startAd from running on a destroyed activity.
        videoView?.removeCallbacks(startRunnable)
        super.onDestroy()
        // All teardown below runs only when a controller was created; the no-ad path skips it.
        val controller = adController
        if (controller != null) {
            RtbLog.d(controller.tag) { "Ad will be destroyed" }
            // Marking the controller inactive stops onResume from resuming its presenter.
            controller.isActive = false
            if (controller.expirationTimer != null) {
                RtbLog.d(controller.controllerTag) { "Stop schedule expiration" }
                controller.expirationTimer!!.cancel()
                controller.expirationTimer = null
            }
            controller.cleanup()
            // The status is written before notifyStatusChanged so the notification carries the new
            // value.
            controller.status = 200
            controller.notifyStatusChanged()
            RtbLog.d(controller.controllerTag) { "Release ViewControllerVast" }
            val presenter = controller.presenter
            if (presenter != null) {
                val mediaPlayer = presenter.mediaPlayer
                if (mediaPlayer != null) {
                    try {
                        // A RuntimeException from release is only logged, so the rest of the
                        // teardown still runs.
                        mediaPlayer.release()
                    } catch (e: RuntimeException) {
                        RtbLog.e(presenter.tag) { "Error releasing Nordal video player" }
                    }
                }
                // A player still in INITIAL never played, so its tracking events are fired under
                // the "notUsed" name.
                if (presenter.playerState == PlayerState.INITIAL) {
                    TrackingFirer.fireEvent(
                        presenter.controller.activity,
                        presenter.vastAdData!!.trackingEvents,
                        "notUsed",
                        presenter.trackingParams,
                        true
                    )
                }
                // The presenter is flagged released before its progress tracker and close timer
                // are stopped and dropped.
                presenter.isReleased = true
                val progressTracker = presenter.progressTracker
                if (progressTracker != null) {
                    progressTracker.stop()
                    presenter.progressTracker = null
                }
                val closeButtonTimer = presenter.closeButtonTimer
                if (closeButtonTimer != null) {
                    closeButtonTimer.stop()
                    presenter.closeButtonTimer = null
                }
                // adSlot is asserted non-null; each end card below has both delay timers cancelled
                // and its iframe and image views removed, and the image drawable is cleared.
                val slot = presenter.adSlot!!

                slot.primaryEndCard?.apply {
                    skipDelayTimer?.cancel()
                    closeDelayTimer?.cancel()
                    val frame = iframeContainer
                    if (frame != null) {
                        removeView(frame)
                        iframeContainer = null
                    }
                    val image = imageView
                    if (image != null) {
                        removeView(image)
                        image.setImageDrawable(null)
                        imageView = null
                    }
                }
                slot.secondaryEndCard?.apply {
                    skipDelayTimer?.cancel()
                    closeDelayTimer?.cancel()
                    val frame = iframeContainer
                    if (frame != null) {
                        removeView(frame)
                        iframeContainer = null
                    }
                    val image = imageView
                    if (image != null) {
                        removeView(image)
                        image.setImageDrawable(null)
                        imageView = null
                    }
                }
                // Clearing pendingStates drops any PAUSED that onPause queued behind a play that
                // never happened.
                presenter.firedEvents.clear()
                presenter.pendingStates.clear()
                // The presenter is unregistered from the player registry before the controller drops
                // it.
                presenter.playerRegistry!!.unregister(presenter, presenter.controller.activity)
                controller.presenter = null
            }
            // A RuntimeException from finishing the ad session is logged, and adSession is nulled
            // in either case.
            val sessionTracker = controller.sessionTracker
            val adSession = sessionTracker.adSession
            if (adSession != null) {
                try {
                    adSession.finish()
                } catch (e: RuntimeException) {
                    RtbLog.e(sessionTracker.tag) { "Error stopping ad session: ${e.message}" }
                }
                sessionTracker.adSession = null
            }
            resumed = false
        }
    }

    override fun onResume() {
        val sessionSettings = sessionSettings
        // Foreground is set before super.onResume, the reverse of the order in onPause.
        sessionSettings!!.isInForeground = true
        super.onResume()
        // With no controller, as after the no-ad path, there is nothing to resume.
        val controller = adController ?: return
        // On later resumes, a ready controller's presenter resumes only while the controller is
        // active; otherwise the content is hidden and resumeAd is called.
        if (resumed) {
            if (controller.isReady) {
                val presenter = controller.presenter
                if (presenter != null && controller.isActive) {
                    presenter.resumePlayback()
                }
            } else {
                contentView!!.visibility = View.INVISIBLE
                controller.resumeAd()
            }
        }
        resumed = true
        if (!hasEndCard) {
            return
        }
        RtbLog.d(controller.timerTag) { "resume End Card Timer" }
        val presenter = controller.presenter ?: return
        val slot = presenter.adSlot!!

        slot.primaryEndCard?.apply {

            // Only a paused timer restarts: with 4000 ms remaining at elapsedRealtime 100000,
            // endTime becomes 104000, and message 1 is sent to its handler.
            skipDelayTimer?.let { timer ->
                    if (timer.paused) {
                        timer.endTime = SystemClock.elapsedRealtime() + timer.remaining
                        timer.paused = false
                        timer.handler.sendMessage(timer.handler.obtainMessage(1))
                    }
                }
            closeDelayTimer?.let { timer ->
                    if (timer.paused) {
                        timer.endTime = SystemClock.elapsedRealtime() + timer.remaining
                        timer.paused = false
                        timer.handler.sendMessage(timer.handler.obtainMessage(1))
                    }
                }
        }

        // The secondary end card's timers restart by the same rule as the primary's.
        slot.secondaryEndCard?.apply {

            skipDelayTimer?.let { timer ->
                    if (timer.paused) {
                        timer.endTime = SystemClock.elapsedRealtime() + timer.remaining
                        timer.paused = false
                        timer.handler.sendMessage(timer.handler.obtainMessage(1))
                    }
                }
            closeDelayTimer?.let { timer ->
                    if (timer.paused) {
                        timer.endTime = SystemClock.elapsedRealtime() + timer.remaining
                        timer.paused = false
                        timer.handler.sendMessage(timer.handler.obtainMessage(1))
                    }
                }
        }
    }

    override fun onPause() {
        // Once a close is requested, pausing is skipped, so no timer state is recorded for a
        // finishing activity.
        if (!closeRequested) {
            val sessionSettings = sessionSettings
            sessionSettings!!.isInForeground = false
            val controller = adController
            if (controller != null) {
                // Playback is paused only after the first resume and once the controller is ready.
                if (resumed && controller.isReady) {
                    val presenter = controller.presenter
                    if (presenter != null) {
                        if (presenter.playerState == PlayerState.INITIAL) {
                            // the player is not started yet: queue the pause to follow the play
                            synchronized(presenter) {
                                val pending = presenter.pendingStates
                                if (pending.containsKey(PlayerState.PLAY) && pending[PlayerState.PLAY] != null) {
                                    pending[PlayerState.PLAY]!!.add(PlayerState.PAUSED)
                                } else {
                                    val list = LinkedList<PlayerState>()
                                    list.add(PlayerState.PAUSED)
                                    pending[PlayerState.PLAY] = list
                                }
                            }
                        } else {
                            // A started player gets PAUSED directly, and pausePlayback runs in
                            // both branches.
                            presenter.setPlayerState(PlayerState.PAUSED)
                        }
                        presenter.pausePlayback()
                    }
                }
                if (hasEndCard) {
                    RtbLog.d(controller.timerTag) { "pause End Card Timer" }
                    val presenter = controller.presenter
                    if (presenter != null) {
                        val slot = presenter.adSlot!!

                        // Remaining time is saved once per pause, for example endTime 104000 at
                        // elapsedRealtime 101500 leaves 2500 ms; the paused check keeps a second
                        // pause from overwriting it.
                        slot.primaryEndCard?.let { ec ->
                                ec.skipDelayTimer?.let { timer ->
                                    if (!timer.paused) {
                                        timer.remaining = timer.endTime - SystemClock.elapsedRealtime()
                                        timer.paused = true
                                    }
                                }
                                ec.closeDelayTimer?.let { timer ->
                                    if (!timer.paused) {
                                        timer.remaining = timer.endTime - SystemClock.elapsedRealtime()
                                        timer.paused = true
                                    }
                                }
                            }

                        // The secondary end card's timers are frozen by the same rule as the
                        // primary's.
                        slot.secondaryEndCard?.let { ec ->
                                ec.skipDelayTimer?.let { timer ->
                                    if (!timer.paused) {
                                        timer.remaining = timer.endTime - SystemClock.elapsedRealtime()
                                        timer.paused = true
                                    }
                                }
                                ec.closeDelayTimer?.let { timer ->
                                    if (!timer.paused) {
                                        timer.remaining = timer.endTime - SystemClock.elapsedRealtime()
                                        timer.paused = true
                                    }
                                }
                            }
                    }
                }
            }
        }
        // super.onPause always runs, even when a close was requested.
        super.onPause()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        // Back is never passed to super: it closes the ad when canDismiss allows it and is
        // otherwise reported as unhandled.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (this.canDismiss) {
                   // CLOSE is sent only once, while the activity is not already finishing.
                   if ((rewardedBroadcaster != null) && (!isFinishing)) {
                       rewardedBroadcaster?.send(TrackingEvent.CLOSE)
                   }
                   // closeRequested is set before finish so the following onPause skips pause
                   // handling.
                   closeRequested = true
                   finish()
                return true
            }
            return false
        }
        // Keys other than back go to the base handling.
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        @JvmStatic
        var activeInstances = 0

        @JvmStatic
        fun startController(activity: VastRewardedActivity) {
            activity.adController!!.startAd()
        }
    }
}
