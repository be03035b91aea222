package com.melnoto.sdk.endcard

import com.melnoto.sdk.timer.TickListener

/**
 * Task that is executed when the close delay timer completes
 *
 * @param action is an optional action to perform at the end of the timer.
 * @param adView for which this executor works.
 */
internal class CompletionTask(private val action: Runnable?, private val adView: EndCardView) : TickListener {

    override fun onTick(millisTillEnd: Long) {
        // Do nothing - we don't care about the ticks at this point.
    }

    /**
     * The action runs first, then the timer is cancelled and cleared so another close can be
     * scheduled.
     */
    override fun onComplete() {
        action?.run()

        adView.closeDelayTimer?.let {
            it.cancel()
            adView.closeDelayTimer = null
        }

        adView.isCloseScheduled = false
    }
}
