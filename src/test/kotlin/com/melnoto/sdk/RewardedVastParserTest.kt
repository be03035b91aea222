/*
 * Tests of the VAST AdLoader's parse step, run without a server: each XML string goes straight to
 * parse, and a listener keeps either the VastAdData or the failure message. linear() wraps the
 * given MediaFile elements in a one-ad InLine VAST that has an impression, a five-second skip
 * offset and a midpoint tracker.
 */
package com.melnoto.sdk

import com.melnoto.sdk.banner.PlayerInfo
import com.melnoto.sdk.model.ContentType
import com.melnoto.sdk.screen.ScreenSize
import com.melnoto.sdk.vast.AdLoader
import com.melnoto.sdk.vast.VastAdData
import com.melnoto.sdk.vast.VastAdLoadListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RewardedVastParserTest {
    /**
     * Results are read right after parse returns, so parse is expected to call the listener
     * synchronously.
     */
    private class Result : VastAdLoadListener {
        var ad: VastAdData? = null
        var error: String? = null
        override fun onAdParamsReady(adParams: VastAdData, tag: String?) { ad = adParams }
        override fun onCacheError(message: PlayerInfo) { error = message.message }
    }

    private fun parse(xml: String?) = Result().also {
        AdLoader(RuntimeEnvironment.getApplication(), ScreenSize(1000, 2000)).parse(xml, it)
    }

    private fun linear(media: String) = """<VAST version="3.0"><Ad id="1"><InLine><Impression>http://i</Impression>
        <Creatives><Creative><Linear skipoffset="00:00:05"><TrackingEvents><Tracking event="midpoint">http://m</Tracking>
        </TrackingEvents><MediaFiles>$media</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"""

    @Test
    fun failurePaths() {
        // Each kind of broken input gets its own message, blank input included.
        assertEquals("Empty VAST response", parse(" ").error)
        assertTrue(parse("<VAST><Ad></VAST>").error!!.startsWith("Parse VAST failed"))
        assertEquals("VAST has no ad", parse("<VAST version=\"3.0\"/>").error)
        assertEquals("VAST wrapper has no VASTAdTagURI", parse("<VAST><Ad><Wrapper/></Ad></VAST>").error)
        // Neither a streaming MP4 nor a progressive FLV counts as a supported media file.
        assertEquals("VAST has no supported media file", parse(linear(
            """<MediaFile delivery="streaming" type="video/mp4">http://s.mp4</MediaFile>
               <MediaFile delivery="progressive" type="video/x-flv">http://f.flv</MediaFile>""")).error)
    }

    @Test
    fun playableFilesNearestTheScreenWidthComeFirst() {
        // Measured against the screen width of 1000 given to AdLoader, the 1080-wide file (80
        // away) ranks ahead of the 320-wide one (680 away), even though it is listed second.
        val ad = parse(linear("""<MediaFile delivery="progressive" type="video/mp4" width="320">http://small.mp4</MediaFile>
            <MediaFile delivery="progressive" type="video/mp4" width="1080">http://big.mp4</MediaFile>""")).ad!!
        assertEquals(listOf("http://big.mp4", "http://small.mp4"), ad.videoFileUrls)
        // skipoffset 00:00:05 is read as 5 seconds.
        assertEquals(5, ad.skipOffset)
        assertEquals(listOf("http://i"), ad.impressionUrls)
        assertEquals("midpoint", ad.trackingEvents.single().event)
    }

    @Test
    fun theFirstCompanionWithAResourceIsTheEndCard() {
        fun companion(body: String) = "<Companion>$body<TrackingEvents><Tracking event=\"creativeView\">http://v</Tracking>" +
            "</TrackingEvents></Companion>"
        // Of the three companions, the first has only a click-through and the third only an image.
        // The second, being the first one with a resource, is expected as the end card, with its
        // CDATA unwrapped. All three share the same creativeView tracker, yet only one copy is
        // expected in endCardViewUrls, so only the chosen companion's trackers count, and none of
        // them join trackingEvents.
        val ad = parse(linear("<MediaFile delivery=\"progressive\" type=\"video/mp4\">http://a.mp4</MediaFile>")
            .replace("</Creatives>", "<Creative><CompanionAds>" + companion("<CompanionClickThrough>http://no</CompanionClickThrough>") +
                companion("<HTMLResource><![CDATA[<b>card</b>]]></HTMLResource><CompanionClickThrough>http://c</CompanionClickThrough>") +
                companion("<StaticResource>http://s.png</StaticResource>") + "</CompanionAds></Creative></Creatives>")).ad!!
        assertEquals(ContentType.HTML_RESOURCE, ad.endCard!!.type)
        assertEquals("<b>card</b>", ad.endCard!!.content)
        assertEquals("http://c", ad.endCardClickUrl)
        assertEquals(listOf("http://v"), ad.endCardViewUrls)
        assertEquals(listOf("midpoint"), ad.trackingEvents.map { it.event })
    }
}
