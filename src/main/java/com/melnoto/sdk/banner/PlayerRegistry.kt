package com.melnoto.sdk.banner

import android.app.Activity
import java.util.WeakHashMap

/**
 * The players that each activity holds, so that an activity's players can be found and dropped
 * with it.
 */
internal object PlayerRegistry {
    /**
     * Activities are held weakly, so an activity that is collected drops out with its players and
     * no unregister call is needed.
     */
    private val players = WeakHashMap<Activity, MutableSet<AdPresenter>>()

    @Synchronized
    fun register(presenter: AdPresenter, activity: Activity?) {
        // A null activity is ignored, so there is nothing to register or remove.
        activity ?: return
        players.getOrPut(activity) { HashSet() }.add(presenter)
    }

    @Synchronized
    fun unregister(presenter: AdPresenter, activity: Activity?) {
        activity ?: return
        players[activity]?.let {
            it.remove(presenter)
            // Empty sets are removed, so the map holds no activity without players.
            if (it.isEmpty()) players.remove(activity)
        }
    }

    @Synchronized
    fun playersOf(activity: Activity): Set<AdPresenter> = players[activity]?.toSet() ?: emptySet()
}
