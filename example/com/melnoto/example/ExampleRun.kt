package com.melnoto.example

import com.melnoto.sdk.stub.AdServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Runs ExampleActivity under Robolectric against the stand-in ad server (README: the example command).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        AdServer(mapOf(ExampleActivity.NATIVE_PLACEMENT to AdServer.Ad())).use { server ->
            val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
            val end = System.currentTimeMillis() + 10_000
            while (synchronized(controller.get().heard) { controller.get().heard.size } < 3 && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(20)
            }
            controller.pause().resume()
            ShadowLooper.idleMainLooper()
            println("[example] the server saw ${server.bidRequests.size} bid request(s) and ${server.hits.size} other request(s)")
        }
    }
}
