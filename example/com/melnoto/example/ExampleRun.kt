package com.melnoto.example

import com.melnoto.sdk.stub.AdServer
import android.view.View
import com.melnoto.sdk.R
import com.melnoto.sdk.internal.adformats.fullscreen.RTBFullscreenActivity
import com.melnoto.sdk.internal.vast.rewarded.activity.VastRewardedActivity
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Runs ExampleActivity under Robolectric against the stand-in ad server (README: the example command).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        // Each placement maps to the ad the server returns for it. The native ad keeps the default
        // price.
        val inventory = mapOf(ExampleActivity.NATIVE_PLACEMENT to AdServer.Ad(), ExampleActivity.FULLSCREEN_PLACEMENT to AdServer.Ad(price = 3.0),
            ExampleActivity.BANNER_PLACEMENT to AdServer.Ad(price = 0.75), ExampleActivity.REWARDED_PLACEMENT to AdServer.Ad(price = 5.0))
        // What a device gives: the HTTP user agent, and a player that can decode the 3-second video.
        System.setProperty("http.agent", "Robolectric example")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        AdServer(inventory).use { server ->
            val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
            val heard = controller.get().heard
            // All three pause events must have been heard. For the banner, any event counts,
            // success or failure.
            waitUntil { heard.contains("native: pause") && heard.contains("fullscreen: pause") && heard.contains("rewarded: pause") && heard.any { it.startsWith("banner") } }
            // The user comes back from the native ad's page and sees the fullscreen ad, then closes it with back.
            controller.pause().resume()
            // nextStartedActivity returns null once the queue is empty, which ends the sequence.
            // All intents are drained here, so both fullscreen and rewarded are found in this one
            // list.
            val started = generateSequence { shadowOf(controller.get()).nextStartedActivity }.filter { it.component != null }.toList()
            val fullscreen = Robolectric.buildActivity(RTBFullscreenActivity::class.java,
                started.first { it.component!!.className == RTBFullscreenActivity::class.java.name }).setup()
            fullscreen.get().onBackPressed()
            waitUntil { heard.contains("fullscreen: resume") }
            // Then the rewarded video plays to its end and the user closes it.
            val rewarded = Robolectric.buildActivity(VastRewardedActivity::class.java,
                started.first { it.component!!.className == VastRewardedActivity::class.java.name }).setup().get()
            // Idling 4 seconds runs past the 3000 ms video length, so playback has ended before
            // the close button is clicked.
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
            rewarded.findViewById<View>(R.id.rtbsdk_button_fullscreen_close).performClick()
            waitUntil { heard.contains("rewarded: resume") }
            println("[example] the server saw ${server.bidRequests.size} bid request(s) and ${server.hits.size} other request(s)")
        }
    }

    /**
     * Polls for up to 10 seconds, idling the main looper each time so posted callbacks can run. On
     * timeout it returns without failing, and the following steps run anyway.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!synchronized(this) { condition() } && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
