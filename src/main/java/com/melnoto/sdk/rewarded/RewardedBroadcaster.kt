/*
 * Broadcasts rewarded-ad events through the shared ActionRegistry, stamping every Intent with this
 * instance's broadcastId so that only a receiver holding that id acts on it. The registry
 * singleton is created under its lock on first use.
 */
package com.melnoto.sdk.rewarded

import android.content.Intent
import android.os.Bundle
import com.melnoto.sdk.factory.ActionRegistry
import com.melnoto.sdk.activity.AdContext

internal class RewardedBroadcaster(context: AdContext, private val broadcastId: Long) {
    private val actionRegistry: ActionRegistry? = synchronized(ActionRegistry.lock) {
        if (ActionRegistry.instance == null) {
            ActionRegistry.instance = ActionRegistry(context.applicationContext)
        }
        ActionRegistry.instance
    }
    fun sendWithExtras(action: TrackingEvent, bundle: Bundle) {
        val rewardedIntent = Intent(action.action)
        rewardedIntent.putExtra(AdContext.BROADCAST_ID, broadcastId)
        if (!bundle.isEmpty) {
            // Bundle extras are copied after the id is set, so a BROADCAST_ID key inside the
            // bundle replaces it.
            rewardedIntent.putExtras(bundle)
        }
        actionRegistry!!.send(rewardedIntent)
    }
    fun send(action: TrackingEvent) {
        val rewardedIntent = Intent(action.action)
        rewardedIntent.putExtra(AdContext.BROADCAST_ID, broadcastId)
        actionRegistry!!.send(rewardedIntent)
    }
}
