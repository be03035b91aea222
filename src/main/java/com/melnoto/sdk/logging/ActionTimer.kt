package com.melnoto.sdk.logging

import java.util.Timer

/**
 * Holds the action to run together with its timer and a count of pending tasks.
 */
internal class ActionTimer(val action: (CollectionStatus) -> Unit) {
    var timer: Timer? = null
    var pendingTasks = 0
}
