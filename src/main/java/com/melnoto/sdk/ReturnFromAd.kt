package com.melnoto.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Runs the action once, when the next activity of the app resumes: the user's return from an ad
 * that was opened outside the app.
 */
internal fun Application.onNextActivityResumed(action: () -> Unit) {
    // The application holds the callback until some activity resumes; if none does, the action
    // never runs.
    registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            // Unregistered before the action runs, so the action runs once even if it starts
            // another activity or throws.
            unregisterActivityLifecycleCallbacks(this)
            action()
        }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    })
}
