/*
 * Holds an action, its delay in milliseconds, a counter and an optional Timer.
 */
package com.melnoto.sdk.util

import java.util.Timer

internal class DelayedAction(val action: (Any?) -> Unit, val delayMs: Long) {
    var count = 0
    var timer: Timer? = null
}
