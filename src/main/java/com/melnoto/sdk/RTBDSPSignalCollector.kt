/*
 * Gathers key-value signals from a list of DSPs and hands them, with any error messages, to one
 * completion callback. collectSignal resets the shared state, registers itself as each DSP's
 * delegate, arms a 5-second timer on the ActionTimer and asks each DSP to load. Every success or
 * failure callback decrements the pending count under the ActionTimer's lock. The last answer
 * cancels the timer and reports SUCCESS, while the TIMEOUT branch reports whatever has arrived.
 */
package com.melnoto.sdk

import android.util.Log
import com.melnoto.sdk.logging.ActionTimer
import com.melnoto.sdk.logging.CollectionStatus
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.logging.TimeoutTask
import com.melnoto.sdk.protocols.RTBDSP
import java.util.Timer

class RTBDSPSignalCollector : RTBDSPDelegate {

    val logTag: LogTag = object : LogTag {
        override fun getTag(): String {
            return RTBDSPSignalCollector.getTag()
        }
    }

    /**
     * Passed directly to completion rather than copied, so a later collectSignal call clears what
     * an earlier callback received.
     */
    private val signals: MutableMap<String, String> = mutableMapOf()
    private val errors: MutableList<String> = mutableListOf()
    private var collection: ActionTimer? = null
    /**
     * Set once the timeout branch has reported, so a later SUCCESS does not call completion a
     * second time.
     */
    private var timedOut: Boolean = false

    /**
     * Gathers signals from the given DSPs and reports the collected signals and errors
     * once every DSP has answered or the timeout has elapsed.
     */
    fun collectSignal(dsps: List<RTBDSP>?, completion: (Map<String, String>, List<String>) -> Unit) {
        timedOut = false
        signals.clear()
        errors.clear()
        // A null or empty list completes at once with empty results and starts no timer.
        if (dsps.isNullOrEmpty()) {
            completion(emptyMap(), emptyList())
            return
        }

        // The SUCCESS branch stays silent after a timeout, and the TIMEOUT branch appends one
        // error before reporting the signals gathered so far.
        collection = ActionTimer { collectionStatus ->
            when (collectionStatus) {
                CollectionStatus.SUCCESS -> {
                    if (!timedOut) completion(signals, errors)
                }
                CollectionStatus.TIMEOUT -> {
                    errors.add("Remaining tasks timed out.")
                    completion(signals, errors)
                    timedOut = true
                }
            }
        }

        for (dsp in dsps) {
            // The delegate is set before loadSignals, so a DSP that answers synchronously already
            // reaches this collector.
            dsp.setSignalsDelegate(this)
            // Copied to a local so the nullable property can be smart-cast and locked on as a
            // single object.
            val collection = collection
            if (collection != null) {
                synchronized(collection) {
                    if (collection.timer == null) {
                        // Every DSP is counted before the first loads, so one answering at once
                        // cannot end the collection before the others have loaded.
                        collection.pendingTasks = dsps.size
                        collection.timer = Timer()
                        // Remaining DSPs are given up on after 5 seconds
                        collection.timer?.schedule(TimeoutTask(collection), 5L * 1000)
                    }
                }
            }

            dsp.loadSignals()
        }
    }

    override fun didCollectSignals(dsp: RTBDSP, signals: Map<String, String>) {
        if (timedOut) {
            if (RtbLog.isLoggable(Log.DEBUG)) {
                RtbLog.logLong(Log.DEBUG, RtbLog.formatTag(logTag, "did collect signals from ${dsp} but after timeout, will be ignored"))
            }
        } else {
            if (RtbLog.isLoggable(Log.DEBUG)) {
                RtbLog.logLong(Log.DEBUG, RtbLog.formatTag(logTag, "did collect signals from ${dsp}"))
            }
        }
        val collection = collection
        if (collection != null) {
            synchronized(collection) {
                // Later DSPs overwrite earlier values for the same signal key. The map is filled
                // under the lock, as DSPs may answer on several threads.
                this.signals.putAll(signals)
                // With three DSPs, pendingTasks starts at 3. The first two answers return here,
                // and the third brings it to 0, which cancels the timer and reports SUCCESS.
                if (--collection.pendingTasks > 0) {
                    return
                }
                collection.timer?.cancel()
                collection.timer = null
                collection.action(CollectionStatus.SUCCESS)
            }
        }
    }

    /**
     * A failure counts as an answer just like a success, so one failing DSP does not hold the
     * collection until the timeout.
     */
    override fun didFailToCollectSignals(dsp: RTBDSP, error: String) {
        if (RtbLog.isLoggable(Log.DEBUG)) {
            RtbLog.logLong(Log.DEBUG, RtbLog.formatTag(logTag, "did fail to collect signals from ${dsp}"))
        }
        val collection = collection
        if (collection != null) {
            synchronized(collection) {
                errors.add(error)
                if (--collection.pendingTasks > 0) {
                    return
                }
                collection.timer?.cancel()
                collection.timer = null
                collection.action(CollectionStatus.SUCCESS)
            }
        }
    }

    private companion object {
        fun getTag(): String = "RTBDSPSignalCollector"
    }
}
