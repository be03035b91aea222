package com.melnoto.sdk.endcard

import com.melnoto.sdk.timer.TickListener

/**
 * Task that is run when the skip delay timer completes.
 *
 * @param action is an optional action which is run at the end of the timer.
 * @param adView for which this executor works.
 */

internal class DismissTask(private val action: Runnable?, private val adView: EndCardView): TickListener {

    override fun onTick(millisTillEnd: Long) {
        // Do nothing, we don't care about the ticks for this task at the moment.
    }

    /**
     * The action runs first, then the skip timer is cancelled and cleared so another skip can be
     * scheduled.
     */
    override fun onComplete() {
        action?.run()

        adView.skipDelayTimer?.let {
            it.cancel()
            adView.skipDelayTimer = null
        }

        adView.isSkipScheduled = false
    }
}
