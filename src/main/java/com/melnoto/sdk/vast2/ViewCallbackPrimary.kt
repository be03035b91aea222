package com.melnoto.sdk.vast2

import android.view.View
import com.melnoto.sdk.endcard.EndCardListener

/**
 * Listener for web view callbacks from the VAST player.
 *
 * @property controller Reference to the [AdSlot] managing the VAST player.
 */
internal class ViewCallbackPrimary(private val controller: AdSlot) : EndCardListener {

    /**
     * Called when the visibility of a web view changes.
     *
     * @param name The ID of the web view page.
     * @param visible `true` if the web view is visible, `false` otherwise.
     */
    override fun onVisibilityChanged(name: String?, visible: Boolean?) {
        // A null visible value throws NullPointerException here; callers must always pass a value.
        if (visible!!) {
            // When shown, the page id is cleared and the presenter is marked ready; when hidden,
            // the id of the hiding page is passed with ready set to false.
            controller.presenter!!.updateReadyState(pageId = null, isReady = true)
            controller.presenter!!.handleShowEndCard()
        } else {
            controller.presenter!!.updateReadyState(pageId = name, isReady = false)
            controller.presenter!!.handleHideEndCard()
        }
    }

    /**
     * Called when the web view finishes closing.
     */
    override fun onFinished() {
        // Signal that the ad has finished playing
        controller.finish()
    }

    /**
     * Called when the mute state of the SDK changes.
     *
     * @param muted `true` if muted, `false` otherwise.
     */
    override fun onMuteChanged(muted: Boolean?) {
        // Pass the new mute state to the presenter
        controller.presenter!!.handleSetMute(muted)

        // The mute state is set before the button is refreshed, so the button shows the new state.
        controller.presenter!!.handleAudioSetMuteButton()
    }

    /**
     * Called when the visibility of the page overlay changes.
     *
     * @param visible `true` if the overlay is visible, `false` otherwise.
     */
    override fun onOverlayChanged(visible: Boolean?) {
        // The hidden view is collapsed on every overlay change, whether it is shown or hidden.
        controller.hiddenView?.visibility = View.GONE
        // A null visible value throws here; a true value pauses the video and raises frontView,
        // which must be non-null.
        if (visible!!) {
            controller.presenter!!.handlePauseVideo()
            // Bring the front view to the front
            controller.frontView!!.bringToFront()

            // Hide the overlay
            controller.overlay?.visibility = View.INVISIBLE
        } else {
            // Resume playback when the overlay is hidden
            controller.presenter!!.handleResumeVideo()
        }
    }

    /**
     * Called when the skip button visibility changes.
     *
     * @param skippable `true` if the skip button is visible, `false` otherwise.
     */
    override fun onSkipChanged(skippable: Boolean?) {
        // Notify the presenter about the new skippable state
        controller.presenter!!.setVisibleSkipIcon(skippable)
    }

    /**
     * Called when the replay button visibility changes.
     *
     * @param replay `true` if the replay button is visible, `false` otherwise.
     */
    override fun onReplayChanged(replay: Boolean?) {
        // Notify the presenter when the replay button should be shown
        if (replay == true) controller.presenter!!.handleShowReplay()
    }

    /**
     * Called when the end card is clicked.
     *
     * @param url The URL the end card opens, or `null` for the companion's click-through.
     */
    override fun onClick(url: String?, muted: Boolean?) {
        controller.presenter!!.handleEndCardClick(url)
    }

}
