package com.melnoto.sdk.protocols

import com.melnoto.sdk.RTBDSPDelegate

/**
 * A DSP adapter that the app hands to an ad: it collects its bidding signals before the request
 * and is picked to render when the winning bidder has its name.
 */
public interface RTBDSP {
    /**
     * The name compared with the winning bidder to pick this adapter for rendering.
     */
    public fun getBidderName(): String

    /** The collector that loadSignals reports to. */
    public fun setSignalsDelegate(delegate: RTBDSPDelegate)

    /** Collects the signals and answers through the signals delegate. */
    public fun loadSignals()
}
