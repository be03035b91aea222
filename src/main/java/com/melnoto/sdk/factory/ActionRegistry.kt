package com.melnoto.sdk.factory

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper

/**
 * In-process broadcasts: receivers register for the actions of a filter, send() delivers an
 * intent to the live receivers of its action on the main thread.
 */
internal class ActionRegistry(private val appContext: Context) {

    /**
     * One record per register() call, so a receiver registered twice hears each matching action
     * twice.
     */
    class ReceiverRecord(val filter: IntentFilter, val receiver: BroadcastReceiver) {
        /**
         * Read on the main thread at delivery, so a record marked dead after send() but before
         * delivery is skipped.
         */
        @Volatile
        var dead = false
    }

    val receivers = HashMap<BroadcastReceiver, ArrayList<ReceiverRecord>>()
    val actions = HashMap<String, ArrayList<ReceiverRecord>>()
    private val handler = Handler(Looper.getMainLooper())

    fun register(receiver: BroadcastReceiver, filter: IntentFilter) {
        // Both maps are guarded by the monitor of the receivers map.
        synchronized(receivers) {
            val record = ReceiverRecord(filter, receiver)
            receivers.getOrPut(receiver) { ArrayList() }.add(record)
            for (index in 0 until filter.countActions()) {
                actions.getOrPut(filter.getAction(index)) { ArrayList() }.add(record)
            }
        }
    }

    /**
     * @return false when no receiver listens for the intent's action
     */
    fun send(intent: Intent): Boolean {
        val targets = synchronized(receivers) {
            // The list is copied under the lock, so delivery runs without the lock while
            // registrations go on changing the live list.
            actions[intent.action]?.let { ArrayList(it) }
        }
        if (targets.isNullOrEmpty()) {
            return false
        }
        // Delivery is posted to the main looper, so send() returns before any receiver runs.
        handler.post {
            for (record in targets) {
                if (!record.dead) {
                    record.receiver.onReceive(appContext, intent)
                }
            }
        }
        return true
    }

    companion object {
        val lock = Any()
        var instance: ActionRegistry? = null
    }
}
