/*
 * Plays a rewarded ad's cached video in a MediaPlayer, drives the progress and close-button timers
 * from it, fires the VAST trackers and reports start, finish, skip and errors through the
 * activity's broadcaster. start prepares the player asynchronously. onPrepared then works out the
 * duration, the close-button point and the tracker offsets. startPlayback begins play only after
 * preparation, once the player state has left INITIAL and while nothing holds it paused.
 * pausePlayback and resumePlayback toggle isPaused and carry both timers along. endTracking, skip
 * and onPlaybackError each end playback and call the activity's onPlaybackEnded.
 */
package com.melnoto.sdk.banner

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import com.iab.omid.library.addapptr.adsession.FriendlyObstructionPurpose
import com.melnoto.sdk.helpers.TrackingFirer
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.macro.VastMacros
import com.melnoto.sdk.rewarded.TrackingEvent
import com.melnoto.sdk.tracking.TrackingEntry
import com.melnoto.sdk.vast.VastAdData
import com.melnoto.sdk.vast2.AdSlot
import java.util.LinkedList

/**
 * Plays the cached video of a rewarded ad in its slot, fires the VAST trackers as the playback
 * passes them and tells the activity (through its broadcaster) when the video starts, ends or
 * fails.
 */
internal class AdPresenter(val controller: AdController, val adSlot: AdSlot?) {
    val tag = LogTag { "VastPresenter" }
    var mediaPlayer: MediaPlayer? = null
    var playerState = PlayerState.INITIAL
    /**
     * Maps a state to the states queued to follow it; setPlayerState takes the list out and
     * applies it when its key state is applied.
     */
    val pendingStates = HashMap<PlayerState, LinkedList<PlayerState>>()
    val trackingEvents = ArrayList<TrackingEntry>()
    /**
     * Names of one-shot events already handled ("complete", "skip"); a false result from add stops
     * a second run.
     */
    val firedEvents = HashSet<String>()
    val trackingParams = VastMacros()
    var playerRegistry: PlayerRegistry? = PlayerRegistry
    var progressTracker: TrackingTimer? = null
    var closeButtonTimer: CloseButtonTimer? = null

    var startTracked = false
    var firstQuartileTracked = false
    var midpointTracked = false
    var thirdQuartileTracked = false
    var rewardGranted = false
    var isPaused = false
    var isReady = false
    var isReleased = false
    var closeAllowed = false
    var muted = false
    /**
     * Set only in onPrepared; startPlayback refuses to start before it.
     */
    private var prepared = false

    /**
     * Playback so far, the video's length, and the point (ms) at which the close button appears.
     */
    var elapsed = 0
    var videoDuration = 0
    var closeButtonPosition = 0

    /**
     * A skip button instead of the close button when the countdown ends.
     */
    var skipEnabled: Boolean? = false

    val sessionTracker: SessionTracker
        get() = controller.sessionTracker
    val vastAdData: VastAdData?
        get() = controller.adData?.vastAdData

    val overlays: Map<View?, FriendlyObstructionPurpose>
        get() = mapOf(
            adSlot?.countdownView to FriendlyObstructionPurpose.VIDEO_CONTROLS,
            adSlot?.skipView to FriendlyObstructionPurpose.VIDEO_CONTROLS,
            controller.activity?.closeButtonLayout to FriendlyObstructionPurpose.CLOSE_AD
        )

    /**
     * Prepares the cached video; playback starts once it is prepared.
     */
    fun start() {
        // A second call while a player exists does nothing, so the video is never prepared twice.
        if (mediaPlayer != null) return
        val path = controller.adData?.videoFilePath
        // With no cached file there is no player at all; the error path reports progress 0.
        if (path == null) {
            onPlaybackError("No video file")
            return
        }
        val player = MediaPlayer()
        mediaPlayer = player
        playerRegistry?.register(this, controller.activity)
        try {
            player.setDataSource(path)
            player.setOnPreparedListener { onPrepared(it) }
            player.setOnCompletionListener { endTracking() }
            player.setOnErrorListener { _, what, extra ->
                onPlaybackError("Media player error $what/$extra")
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener, and endTracking does not run on a failed video.
                true
            }
            adSlot?.surface?.let { player.setSurface(it) }
            // Returns at once; onPrepared runs later, when the file is ready.
            player.prepareAsync()
        } catch (e: Exception) {
            onPlaybackError("Cannot play the video: ${e.message}")
        }
    }

    private fun onPrepared(player: MediaPlayer) {
        prepared = true
        videoDuration = player.duration
        val skipOffset = vastAdData?.skipOffset ?: -1
        // skipOffset is in seconds. With a 3000 ms video, skipOffset 2 gives 2000 and skipOffset 5
        // gives min(5000, 3000) = 3000; a missing or non-positive offset gives the full duration.
        closeButtonPosition = if (skipOffset > 0) minOf(skipOffset * 1000, videoDuration) else videoDuration
        // Cleared first, so a later prepare does not duplicate entries.
        trackingEvents.clear()
        vastAdData?.trackingEvents?.forEach {
            // For a 3000 ms video: start 0, firstQuartile 750, midpoint 1500, thirdQuartile 2250.
            // Unknown events and unreadable progress offsets get -1 and are dropped below.
            val offset = when (it.event) {
                "start" -> 0
                "firstQuartile" -> videoDuration / 4
                "midpoint" -> videoDuration / 2
                "thirdQuartile" -> videoDuration * 3 / 4
                "progress" -> offsetMs(it.offset)
                else -> -1
            }
            if (offset >= 0) trackingEvents.add(TrackingEntry(offset, it.event, it.text))
        }
        // Mute is applied to the now-existing player before play, so the video starts at the ad's
        // volume.
        handleSetMute(controller.vastAd?.muteOnStart)
        startPlayback()
    }

    /**
     * Starts the prepared video while the player is meant to play.
     */
    fun startPlayback() {
        val player = mediaPlayer ?: return
        // isReady doubles as "already started", so this runs at most once per player; a call while
        // paused or still in INITIAL waits for a later call.
        if (!prepared || isReady || isReleased || playerState == PlayerState.INITIAL || isPaused) return
        isReady = true
        player.start()
        TrackingFirer.fireEvent(controller.activity, vastAdData?.trackingEvents, "creativeView", trackingParams, true)
        controller.activity?.rewardedBroadcaster?.send(TrackingEvent.VIDEO_START)
        controller.viewListener?.onPlaybackStarted()
        // The progress tracker runs for the whole video, and the close-button timer runs until
        // closeButtonPosition.
        progressTracker = TrackingTimer(this, videoDuration, 250).also { it.start(videoDuration.toLong()) }
        closeButtonTimer = CloseButtonTimer(this, 250).also { it.start(closeButtonPosition.toLong()) }
    }

    fun pausePlayback() {
        if (isPaused || isReleased) return
        isPaused = true
        // The player is paused only if it has started and is playing; an unprepared player is left
        // alone.
        mediaPlayer?.let { if (isReady && it.isPlaying) it.pause() }
        progressTracker?.pause()
        closeButtonTimer?.pause()
        // The pause tracker fires only once play has begun.
        if (isReady) TrackingFirer.fireEvent(controller.activity, vastAdData?.trackingEvents, "pause", trackingParams, false)
    }

    fun resumePlayback() {
        if (!isPaused || isReleased) return
        isPaused = false
        // A pause before playback began: resuming retries the start instead of resuming.
        if (!isReady) {
            startPlayback()
            return
        }
        // After complete, resume clears the paused flag but does not restart the finished video or
        // its timers.
        if (firedEvents.contains("complete")) return
        mediaPlayer?.start()
        progressTracker?.resume()
        closeButtonTimer?.resume()
        TrackingFirer.fireEvent(controller.activity, vastAdData?.trackingEvents, "resume", trackingParams, false)
    }

    fun handlePlay() = resumePlayback()

    fun handlePause() = pausePlayback()

    fun handlePauseVideo() = pausePlayback()

    fun handleResumeVideo() = resumePlayback()

    /**
     * Applies a state; states queued to follow it are applied after it.
     */
    @JvmName("applyPlayerState")
    fun setPlayerState(state: PlayerState) {
        // The state is set and its queue taken under one lock, so a queue is taken by only one
        // caller; the queued states are applied outside the lock.
        val next = synchronized(this) {
            playerState = state
            pendingStates.remove(state)
        }
        // Each queued state goes through setPlayerState again, so its own queue runs too; PAUSED
        // also pauses the playback.
        next?.forEach {
            setPlayerState(it)
            if (it == PlayerState.PAUSED) pausePlayback()
        }
    }

    fun transitionTo(state: PlayerState) = setPlayerState(state)

    /**
     * The end of the video: the complete trackers fire, the reward is sent, the countdown stops
     * and the close button (or the end card) appears. Runs once.
     */
    fun endTracking() {
        // The completion listener and any other caller share this guard, so trackers, VIDEO_FINISH
        // and the end card happen once.
        if (!firedEvents.add("complete")) return
        progressTracker?.stop()
        closeButtonTimer?.stop()
        adSlot?.countdownView?.visibility = View.GONE
        TrackingFirer.fireEvent(controller.activity, vastAdData?.trackingEvents, "complete", trackingParams, true)
        controller.activity?.rewardedBroadcaster?.send(TrackingEvent.VIDEO_FINISH)
        // The end card shows only when the slot has one; the activity's onPlaybackEnded runs
        // either way.
        if (adSlot?.primaryEndCard != null) handleShowEndCard()
        controller.activity?.onPlaybackEnded()
    }

    /**
     * The skip button: the video stops and the activity may be closed.
     */
    fun skip() {
        // Uses its own key, so a skip after complete still runs once, and a second skip does
        // nothing.
        if (!firedEvents.add("skip")) return
        progressTracker?.stop()
        closeButtonTimer?.stop()
        mediaPlayer?.let { if (it.isPlaying) it.pause() }
        TrackingFirer.fireEvent(controller.activity, vastAdData?.trackingEvents, "skip", trackingParams, true)
        controller.activity?.rewardedBroadcaster?.send(TrackingEvent.VIDEO_SKIP)
        controller.activity?.onPlaybackEnded()
    }

    private fun onPlaybackError(message: String) {
        RtbLog.e(tag) { message }
        progressTracker?.stop()
        closeButtonTimer?.stop()
        // Progress as a percentage: 1500 ms elapsed of 3000 gives 50. A zero duration, as when
        // preparation never finished, gives 0 instead of dividing by zero.
        val progress = if (videoDuration > 0) elapsed * 100 / videoDuration else 0
        controller.activity?.rewardedBroadcaster?.sendWithExtras(
            TrackingEvent.VIDEO_ERROR,
            android.os.Bundle().apply { putInt("rtbsdk_video_progress", progress) }
        )
        controller.activity?.onPlaybackEnded()
    }

    fun handleSetMute(muted: Boolean?) {
        // Null counts as not muted. Before a player exists, only the flag is stored.
        this.muted = muted == true
        val volume = if (this.muted) 0f else 1f
        mediaPlayer?.setVolume(volume, volume)
    }

    fun handleAudioSetMuteButton() {
        RtbLog.d(tag) { "Muted: $muted" }
    }

    fun updateReadyState(pageId: String?, isReady: Boolean) {
        RtbLog.d(tag) { "End card page ${pageId ?: ""} ready: $isReady" }
    }

    fun handleShowEndCard() {
        val endCard = adSlot?.primaryEndCard ?: return
        // Both the end card and the cached content item are needed; without either, nothing is
        // shown.
        val item = controller.adData?.contentItem ?: return
        controller.activity?.endCardLayout?.visibility = View.VISIBLE
        endCard.showEndCard(item, "end_card")
        // A static end card shows the image cached with the video.
        controller.adData?.endCardFilePath?.let { endCard.imageView?.setImageBitmap(BitmapFactory.decodeFile(it)) }
        controller.activity?.rewardedBroadcaster?.send(TrackingEvent.CUSTOM_END_CARD_SHOW)
    }

    /**
     * A click on the end card: the click is sent and the companion's click-through opens.
     */
    fun handleEndCardClick(url: String?) {
        val activity = controller.activity ?: return
        // An explicit URL wins over the ad's endCardClickUrl; with neither, no event is sent.
        val target = url ?: vastAdData?.endCardClickUrl ?: return
        // CUSTOM_END_CARD_CLICK goes out before the general CLICK.
        activity.rewardedBroadcaster?.send(TrackingEvent.CUSTOM_END_CARD_CLICK)
        activity.rewardedBroadcaster?.send(TrackingEvent.CLICK)
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
        } catch (e: ActivityNotFoundException) {
            RtbLog.e(tag) { "No activity for $target" }
        }
    }

    fun handleHideEndCard() = hideEndCard()

    fun hideEndCard() {
        adSlot?.primaryEndCard?.visibility = View.GONE
        controller.activity?.endCardLayout?.visibility = View.INVISIBLE
    }

    fun setVisibleSkipIcon(skippable: Boolean?) {
        adSlot?.skipView?.visibility = if (skippable == true) View.VISIBLE else View.GONE
    }

    fun handleShowReplay() {
        RtbLog.d(tag) { "Replay is not offered" }
    }

    fun showCloseControls(show: Boolean) {
        val activity = controller.activity ?: return
        activity.closeButtonLayout?.setCloseVisible(show)
        // The listener is the activity's own, set in its onCreate; it is attached on every call,
        // whether the controls are shown or hidden.
        activity.closeButtonLayout?.setOnCloseListener(activity.closeListener)
    }

    /**
     * Gives -1 for anything unreadable. "25%" of a 3000 ms video gives 750, "00:00:01.5" gives
     * 1500, and "1:30" (two parts) or null gives -1.
     */
    private fun offsetMs(offset: String?): Int {
        val value = offset?.trim() ?: return -1
        if (value.endsWith("%")) {
            val percent = value.dropLast(1).toIntOrNull() ?: return -1
            return videoDuration * percent / 100
        }
        val parts = value.split(":")
        if (parts.size != 3) return -1
        val seconds = (parts[0].toIntOrNull() ?: return -1) * 3600 +
                (parts[1].toIntOrNull() ?: return -1) * 60 + (parts[2].toDoubleOrNull() ?: return -1)
        return (seconds.toDouble() * 1000).toInt()
    }
}
