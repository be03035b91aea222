// Stand-in for the ad server, which cannot be had here: a small HTTP server on 127.0.0.1 that answers
// the SDK's bid request (GET /?c=<format>&placementId=..&w=..&h=..) from its query, with an ad of the
// asked format and size for each placement in its inventory and {"error": ...} for any other, and
// serves the trackers, click pages and video files that its ads name.
package com.melnoto.sdk.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class AdServer(private val inventory: Map<Int, Ad>) : Closeable {
    /** What the server has for a placement: the winning bidder, its price, and for a hybrid native
     *  request whether it answers with a banner (exthybridtype 1). */
    data class Ad(val bidder: String = "standin", val price: Double = 1.25, val hybridBanner: Boolean = false, val closeButtonDelay: Int = 0,
                  /** Rewarded: the MediaFile's type, whether the file is there, a VAST Wrapper around the ad, and a
                   *  companion image shown as the end card. */
                  val mediaType: String = "video/mp4", val mediaFound: Boolean = true, val wrapper: Boolean = false,
                  val endCard: Boolean = false)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"
    /** The queries of the bid requests received, in order. */
    val bidRequests = CopyOnWriteArrayList<Map<String, String>>()
    /** The paths (with query) of every other request received: trackers, clicks, media. */
    val hits = CopyOnWriteArrayList<String>()

    init {
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        System.setProperty("com.melnoto.sdk.endpoint", "$url/")
    }

    override fun close() {
        server.stop(0)
        System.clearProperty("com.melnoto.sdk.endpoint")
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        if (path != "/") {
            hits.add(exchange.requestURI.toString())
            if (path.startsWith("/missing")) return exchange.sendResponseHeaders(404, -1).also { exchange.close() }
            val wrapped = Regex("/vast-(\\d+)\\.xml").matchEntire(path)?.groupValues?.get(1)?.toInt()
            if (wrapped != null) return reply(exchange, "text/xml", vast(wrapped, inventory.getValue(wrapped).copy(wrapper = false)).toByteArray())
            if (path.startsWith("/endcard-") && path.endsWith(".png")) return reply(exchange, "image/png", ByteArrayOutputStream().also {
                ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray())
            val body = if (path.endsWith(".mp4")) ByteArray(4096) { it.toByte() } else "ok".toByteArray()
            return reply(exchange, if (path.endsWith(".mp4")) "video/mp4" else "text/plain", body)
        }
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        bidRequests.add(query)
        val placement = query["placementId"]?.toIntOrNull()
        val ad = inventory[placement]
        val answer = if (placement == null || ad == null) {
            JSONObject().put("error", "No ad for placement ${query["placementId"]}")
        } else {
            bid(placement, ad, query)
        }
        reply(exchange, "application/json", answer.toString().toByteArray())
    }

    private fun bid(placement: Int, ad: Ad, query: Map<String, String>): JSONObject {
        val json = JSONObject()
            .put("placementId", placement)
            .put("pricing-cpm", ad.price)
            .put("bidder", ad.bidder)
            .put("creativeId", "creative-$placement")
            .put("campaignId", "campaign-$placement")
            .put("closeButtonDelay", ad.closeButtonDelay)
            .put("impressionUrl", "$url/impression?placement=$placement&price=\${AUCTION_PRICE}")
            .put("clickUrl", "$url/click?placement=$placement")
        val width = query["w"]?.toIntOrNull() ?: 320
        val height = query["h"]?.toIntOrNull() ?: 50
        when {
            query["c"] == "v" -> json.put("adm", vast(placement, ad))
            query["c"] == "n" && !(query["hybrid"] == "1" && ad.hybridBanner) -> json.put("adm", native(placement))
            else -> {
                json.put("adm", "<a href=\"$url/landing?placement=$placement\">Ad for placement $placement, " +
                        "${width}x$height, price \${AUCTION_PRICE}</a>")
                    .put("width", width).put("height", height)
                if (query["c"] == "n") json.put("exthybridtype", 1)
            }
        }
        return json
    }

    private fun native(placement: Int): String {
        fun data(id: Int, value: String) = JSONObject().put("id", id).put("data", JSONObject().put("value", value))
        fun img(id: Int, name: String) = JSONObject().put("id", id).put("img", JSONObject().put("url", "$url/$name.png"))
        val assets = JSONArray()
            .put(JSONObject().put("id", 1).put("title", JSONObject().put("text", "Headline $placement")))
            .put(img(2, "icon")).put(img(3, "image"))
            .put(data(4, "Body of ad $placement")).put(data(5, "4")).put(data(7, "Sponsor")).put(data(8, "Install"))
        return JSONObject()
            .put("link", JSONObject().put("url", "$url/landing?placement=$placement")
                .put("clicktrackers", JSONArray().put("$url/native-click?placement=$placement")))
            .put("imptrackers", JSONArray().put("$url/native-impression?placement=$placement"))
            .put("assets", assets).toString()
    }

    private fun vast(placement: Int, ad: Ad) = if (ad.wrapper) """<?xml version="1.0" encoding="UTF-8"?>
<VAST version="3.0"><Ad id="$placement"><Wrapper><AdSystem>standin</AdSystem><VASTAdTagURI><![CDATA[$url/vast-$placement.xml]]></VASTAdTagURI>
<Impression><![CDATA[$url/wrapper-impression?placement=$placement]]></Impression></Wrapper></Ad></VAST>""" else """<?xml version="1.0" encoding="UTF-8"?>
<VAST version="3.0"><Ad id="$placement"><InLine><AdSystem>standin</AdSystem><AdTitle>Video $placement</AdTitle>
<Impression><![CDATA[$url/vast-impression?placement=$placement]]></Impression>
<Creatives><Creative><Linear><Duration>00:00:10</Duration>
<TrackingEvents><Tracking event="start"><![CDATA[$url/vast-start?placement=$placement]]></Tracking>
<Tracking event="complete"><![CDATA[$url/vast-complete?placement=$placement]]></Tracking></TrackingEvents>
<VideoClicks><ClickThrough><![CDATA[$url/landing?placement=$placement]]></ClickThrough></VideoClicks>
<MediaFiles><MediaFile delivery="progressive" type="${ad.mediaType}" width="640" height="360"><![CDATA[$url/${if (ad.mediaFound) "video" else "missing"}-$placement.mp4]]></MediaFile></MediaFiles>
</Linear></Creative>${if (ad.endCard) companion(placement) else ""}</Creatives></InLine></Ad></VAST>"""

    private fun companion(placement: Int) = """<Creative><CompanionAds><Companion width="320" height="480">
<StaticResource creativeType="image/png"><![CDATA[$url/endcard-$placement.png]]></StaticResource>
<CompanionClickThrough><![CDATA[$url/endcard-landing?placement=$placement]]></CompanionClickThrough>
<TrackingEvents><Tracking event="creativeView"><![CDATA[$url/endcard-view?placement=$placement]]></Tracking></TrackingEvents>
</Companion></CompanionAds></Creative>"""

    private fun reply(exchange: HttpExchange, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
