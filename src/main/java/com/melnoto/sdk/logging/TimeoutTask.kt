package com.melnoto.sdk.logging

import java.util.TimerTask

/**
 * Ends a signal collection that is still waiting when its timer fires.
 */
internal class TimeoutTask(private val collection: ActionTimer) : TimerTask() {
    override fun run() {
        // Clearing the timer under the shared lock marks the collection as finished before the
        // action runs.
        synchronized(collection) {
            collection.timer = null
            collection.action(CollectionStatus.TIMEOUT)
        }
    }
}
