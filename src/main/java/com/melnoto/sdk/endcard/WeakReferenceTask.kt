package com.melnoto.sdk.endcard

import com.melnoto.sdk.timer.TickListener
import java.lang.ref.WeakReference

/**
 * A timer's end task that runs against a view only while the view is still reachable and valid.
 */
internal abstract class WeakReferenceTask<T>(view: T) : TickListener {
    /**
     * The view is held weakly, so a pending timer does not keep it reachable.
     */
    private val reference = WeakReference(view)

    abstract fun isValid(view: T): Boolean

    abstract fun run(view: T)

    override fun onTick(millisUntilFinished: Long) {}

    /**
     * Does nothing once the view has been collected or isValid rejects it; ticks are ignored.
     */
    override fun onComplete() {
        val view = reference.get() ?: return
        if (isValid(view)) run(view)
    }
}
