package com.melnoto.sdk

import android.app.Application
import com.melnoto.sdk.logging.SdkInitializer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The app of a test, with the SDK set up anew for it as in a fresh process. */
fun freshApp(): Application {
    // The flag outlives a test in the same JVM. Clearing it makes the SDK set itself up again.
    SdkInitializer.initialized = false
    return RuntimeEnvironment.getApplication()
}

/** Waits for the latch while running the main looper, so that posted callbacks arrive. */
fun CountDownLatch.awaitOnMain(seconds: Long = 10) {
    val end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds)
    while (count > 0 && System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        await(20, TimeUnit.MILLISECONDS)
    }
    assertTrue("timed out", count == 0L)
}

/** Waits until the condition holds, running the main looper meanwhile. */
fun waitFor(seconds: Long = 10, condition: () -> Boolean) {
    // Nothing counts this latch down, so each await only pauses for 20 ms.
    val latch = CountDownLatch(1)
    val end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds)
    while (!condition() && System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        latch.await(20, TimeUnit.MILLISECONDS)
    }
    // The condition is checked once more, so one met on the last pass still counts.
    assertTrue("condition not met in time", condition())
}
