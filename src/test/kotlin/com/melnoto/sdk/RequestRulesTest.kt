/*
 * Robolectric tests of request plumbing that need no ad server: the signal collector's single
 * completion, the response parser's required and optional keys, a native request to an endpoint
 * nothing answers, and LastLine. The Dsp fake either answers as soon as it is asked for signals or
 * waits until the test calls answer().
 */
package com.melnoto.sdk

import com.melnoto.sdk.factory.LastLine
import com.melnoto.sdk.network.ResponseParser
import com.melnoto.sdk.protocols.RTBDSP
import com.melnoto.sdk.request.NativeAdRequest
import com.melnoto.sdk.request.RequestCallback
import com.melnoto.sdk.response.RTBResponse
import java.util.concurrent.CountDownLatch
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestRulesTest {
    private class Dsp(val answersAt: Boolean, val signal: String) : RTBDSP {
        var delegate: RTBDSPDelegate? = null
        override fun getBidderName() = signal
        override fun setSignalsDelegate(delegate: RTBDSPDelegate) { this.delegate = delegate }
        override fun loadSignals() { if (answersAt) answer() }
        fun answer() = delegate!!.didCollectSignals(this, mapOf(signal to "1"))
    }

    @Test
    fun signalCollectorCompletesOnceWhenAllAnswerOrAfterTheTimeout() {
        val collector = RTBDSPSignalCollector()
        val runs = mutableListOf<Pair<Map<String, String>, List<String>>>()
        // Both fakes answer at once, so the completion is expected to have run exactly once, with
        // both signals and no errors, before collectSignal returns.
        collector.collectSignal(listOf(Dsp(true, "a"), Dsp(true, "b"))) { s, e -> runs += s.toMap() to e.toList() }
        assertEquals(listOf(mapOf("a" to "1", "b" to "1") to emptyList<String>()), runs)

        runs.clear()
        val late = Dsp(false, "late")
        val started = System.currentTimeMillis()
        collector.collectSignal(listOf(Dsp(true, "a"), late)) { s, e -> runs += s.toMap() to e.toList() }
        // The late fake never answers on its own, so completion must come from the timeout. The
        // next check requires at least 4900 ms to have passed first.
        waitFor(8) { runs.isNotEmpty() }
        assertTrue(System.currentTimeMillis() - started >= 4900)
        // An answer after the timeout must neither run the completion again nor add its signal, so
        // runs still holds the single result with the timeout message.
        late.answer()
        assertEquals(listOf(mapOf("a" to "1") to listOf("Remaining tasks timed out.")), runs)
    }

    @Test
    fun parserReadsTheAnswerAndNeedsItsRequiredKeys() {
        // pricing-cpm 1.5 comes back as a Float, exthybridtype comes back as exthybridType, and
        // the absent click URL gives null.
        val response = ResponseParser().parse(
            """{"placementId":4,"adm":"<b>ad</b>","pricing-cpm":1.5,"width":300,"height":250,"bidder":"x","exthybridtype":1}"""
        )
        assertEquals(4, response.placementId)
        assertEquals(1.5f, response.pricingCPM)
        assertEquals(300, response.width)
        assertEquals(1, response.exthybridType)
        assertNull(response.clickUrl)
        // Without adm the parser must throw JSONException; reaching the next line fails the test.
        try {
            ResponseParser().parse("""{"placementId":4,"pricing-cpm":1.5}""")
            throw AssertionError("a response without adm was parsed")
        } catch (expected: JSONException) {
        }
    }

    @Test
    fun anUnreachableServerIsAFailure() {
        // Nothing is expected to listen on port 9 of the loopback address, so the request should
        // end in requestDidFail.
        System.setProperty("com.melnoto.sdk.endpoint", "http://127.0.0.1:9/")
        freshApp()
        val done = CountDownLatch(1)
        var failure: String? = null
        NativeAdRequest().apply {
            listener = object : RequestCallback {
                override fun requestDidSuccess(response: RTBResponse) = done.countDown()
                override fun requestDidFail(errorMessage: String) { failure = errorMessage; done.countDown() }
            }
        }.let { NativeAdRequest.sendNativeRequest(it, RTBNativeAdRequestConfiguration(1, "b"), null) }
        done.awaitOnMain()
        System.clearProperty("com.melnoto.sdk.endpoint")
        assertTrue(failure!!.isNotEmpty())
    }

    @Test
    fun lastLineIsTheLastNonEmptyLine() = assertEquals("b", LastLine.lastLine("a\nb\n"))
}
