package com.melnoto.sdk.vast2

import android.view.View
import com.melnoto.sdk.endcard.EndCardListener

/**
 * Differs from ViewCallbackPrimary in two ways: the ready state is always set to true, and the
 * overlay brings altFrontView to the front instead of frontView.
 */
internal class ViewCallbackSecondary(private val controller: AdSlot): EndCardListener {
    /**
     * Called when the visibility of a web view changes.
     *
     * @param name The ID of the web view page.
     * @param visible `true` if the web view is visible, `false` otherwise.
     */
    override fun onVisibilityChanged(name: String?, visible: Boolean?) {
        // Unlike the primary callback, the ready state is set to true with a null page id even
        // when the view hides.
        controller.presenter!!.updateReadyState(pageId = null, isReady = true)
        // A null visible value throws NullPointerException here.
        if(visible!!){
            controller.presenter!!.handleShowEndCard()
        }else{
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

        // Refreshes the mute button after the new mute state has been applied.
        controller.presenter!!.handleAudioSetMuteButton()
    }

    /**
     * Called when the visibility of the page overlay changes.
     *
     * @param visible `true` if the overlay is visible, `false` otherwise.
     */
    override fun onOverlayChanged(visible: Boolean?) {
        // The hidden view is collapsed on every overlay change, in either direction.
        controller.hiddenView?.visibility = View.GONE
        // When true, the video pauses and altFrontView, which must be non-null, is brought to the
        // front.
        if(visible!!){
            controller.presenter!!.handlePauseVideo()
            // Bring the front view to the front
            controller.altFrontView!!.bringToFront()
            // Hide the overlay
            controller.overlay?.visibility = View.INVISIBLE
        }else{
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
}
