package com.melnoto.sdk

import com.melnoto.sdk.protocols.RTBDSP

/**
 * Where a DSP adapter reports the signals it collected, or why it could not.
 */
public interface RTBDSPDelegate {
    /**
     * The collector counts each call of either method as one answer, so a second call from the
     * same DSP ends the round early.
     */
    public fun didCollectSignals(dsp: RTBDSP, signals: Map<String, String>)
    public fun didFailToCollectSignals(dsp: RTBDSP, error: String)
}
