package com.melnoto.example

import com.melnoto.sdk.stub.AdServer
import com.melnoto.sdk.internal.adformats.fullscreen.RTBFullscreenActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Runs ExampleActivity under Robolectric against the stand-in ad server (README: the example command).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val inventory = mapOf(ExampleActivity.NATIVE_PLACEMENT to AdServer.Ad(), ExampleActivity.FULLSCREEN_PLACEMENT to AdServer.Ad(price = 3.0),
            ExampleActivity.BANNER_PLACEMENT to AdServer.Ad(price = 0.75))
        AdServer(inventory).use { server ->
            val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
            val heard = controller.get().heard
            waitUntil { heard.contains("native: pause") && heard.contains("fullscreen: pause") && heard.any { it.startsWith("banner") } }
            // The user comes back from the native ad's page and sees the fullscreen ad, then closes it with back.
            controller.pause().resume()
            val shown = generateSequence { shadowOf(controller.get()).nextStartedActivity }
                .first { it.component?.className == RTBFullscreenActivity::class.java.name }
            val fullscreen = Robolectric.buildActivity(RTBFullscreenActivity::class.java, shown).setup()
            fullscreen.get().onBackPressed()
            waitUntil { heard.contains("fullscreen: resume") }
            println("[example] the server saw ${server.bidRequests.size} bid request(s) and ${server.hits.size} other request(s)")
        }
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!synchronized(this) { condition() } && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
