/*
 * Fires VAST progress tracking for an AdPresenter on a pausable countdown. Each tick works out
 * elapsed time and fires every pending entry whose offset has passed. It mirrors start and
 * quartile events on the session tracker and sets the presenter's tracked flags. It then drops the
 * fired entries, so each one fires only once.
 */
package com.melnoto.sdk.banner

import com.melnoto.sdk.helpers.PausableCountdown
import com.melnoto.sdk.helpers.TrackingFirer
import com.melnoto.sdk.rewarded.TrackingEvent
import com.melnoto.sdk.tracking.TrackingEntry

class TrackingTimer internal constructor(private val presenter: AdPresenter, private val duration: Int,
                                         countDownInterval: Long) : PausableCountdown(countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        // Asserts that a slot exists, so a tick with no slot throws before any tracking.
        presenter.adSlot!!

        // With a duration of 30000 and 12000 left, elapsed is 18000.
        presenter.elapsed = duration - millisUntilFinished.toInt()
        // The first unpaused tick sends OPEN; rewardGranted keeps it from being sent again.
        if (!presenter.rewardGranted && !presenter.isPaused) {
            presenter.controller.activity!!.broadcaster?.send(TrackingEvent.OPEN)
            presenter.rewardGranted = true
        }

        val fired = ArrayList<TrackingEntry>()
        val iterator = presenter.trackingEvents.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // The comparison is strict, so an entry at offset 0 fires on the first tick where
            // elapsed is above 0, and one equal to elapsed waits a tick.
            if (presenter.elapsed > entry.offset) {
                entry.event?.let {
                    // Covers a start entry reached while paused, when the OPEN above was skipped.
                    if (it == "start" && !presenter.rewardGranted
                        && presenter.isPaused
                    ) {
                        presenter.controller.activity!!.broadcaster?.send(TrackingEvent.OPEN)
                        presenter.rewardGranted = true
                    }
                }
                // The URL is fired for every passed entry, including those whose event is null or
                // not matched below.
                TrackingFirer.fireTrackingUrl(presenter.controller.activity,
                    entry.url, presenter.trackingParams, false)
                entry.event?.let {
                    when (it) {
                        "start" -> {
                            try {
                                // Passes the VAST sequence, or 0 when there is no vastAdData or
                                // sequence. If that throws, videoDuration is tried, then
                                // closeButtonPosition, and nothing is passed if both are 0 or
                                // less.
                                presenter.sessionTracker.start(
                                    presenter.vastAdData?.sequence?.toFloat() ?: 0.0f
                                )
                            } catch (e: Exception) {
                                // Fall back to the player's own timing values
                                if (presenter.videoDuration > 0) {
                                    presenter.sessionTracker.start(presenter.videoDuration.toFloat())
                                } else if (presenter.closeButtonPosition > 0) {
                                    presenter.sessionTracker.start(presenter.closeButtonPosition.toFloat())
                                }
                            }
                            if (!presenter.startTracked) {
                                presenter.startTracked = true
                            }
                        }

                        "firstQuartile" ->  {
                            presenter.sessionTracker.firstQuartile()

                            if (!presenter.firstQuartileTracked) {
                                presenter.firstQuartileTracked = true
                            }
                        }

                        "midpoint" -> {
                            presenter.sessionTracker.midpoint()

                            if (!presenter.midpointTracked) {
                                presenter.midpointTracked = true
                            }
                        }

                        "thirdQuartile" -> {
                            presenter.sessionTracker.thirdQuartile()

                            if (!presenter.thirdQuartileTracked) {
                                presenter.thirdQuartileTracked = true
                            }
                        }
                    }
                }
                // Fired entries are collected during the loop and removed only after it ends.
                fired.add(entry)
            }
        }
        // Removing them here stops an entry from firing on later ticks.
        presenter.trackingEvents.removeAll(fired)
    }

    override fun onFinish() {
        // endTracking runs only while a slot exists, unlike onTick, which asserts one.
        if (presenter.adSlot != null) presenter.endTracking()
    }
}
