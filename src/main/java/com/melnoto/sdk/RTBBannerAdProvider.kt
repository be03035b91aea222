/*
 * Loads banner bids and builds views for them without the app placing a view of its own.
 * loadBannerAd runs a BannerAdRequest and turns its response into an RTBBannerBid for the load
 * delegate. getBannerView later wraps that bid's response and size in a BannerAdView. Events from
 * the view are logged and passed to the optional RTBBannerAdInteractionDelegate, with the network
 * name dropped. The two calls share no state here, so the bid object is what carries the response
 * from one to the other.
 */
package com.melnoto.sdk

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.melnoto.sdk.banner.AbstractBannerListener
import com.melnoto.sdk.banner.BannerAdView
import com.melnoto.sdk.logging.DisplayUtils
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.logging.SdkInitializer
import com.melnoto.sdk.request.BannerAdRequest
import com.melnoto.sdk.request.RequestCallback
import com.melnoto.sdk.response.RTBResponse

/**
 * This class is used to load ads and provide them to banner views inline.
 */
public object RTBBannerAdProvider {

    /**
     * The lambda reads logTag only when a message is logged, so it can be declared before the
     * getter.
     */
    private val logTagProvider = LogTag { logTag }

    private val logTag: String
        get() {
            return "RTBBannerAdProvider"
        }

    @Suppress("unused")
    public fun loadBannerAd(context: Context, bannerSize: RTBBannerSize, configuration: RTBBannerRequestConfiguration, loadListener: RTBBannerAdLoadDelegate) {
        // Initialises the SDK with the application context before any request is made; every load
        // call repeats this.
        SdkInitializer.initialize(context.applicationContext)

        RtbLog.debug(logTagProvider) {
            "Load method called with configuration $configuration"
        }

        val request = BannerAdRequest()

        // The callback is set before requestBannerAd so that a response can reach it. On success
        // the bid pairs the response with the size requested here, and getBannerView later uses
        // that size to lay out the view.
        request.listener = object: RequestCallback {
            override fun requestDidSuccess(response: RTBResponse) {
                val bannerBid = RTBBannerBid(response, bannerSize)

                RtbLog.debug(logTagProvider) {
                    "Banner did load with bid: $bannerBid"
                }
                loadListener.bannerAdDidReceiveAd(bannerBid)
            }

            override fun requestDidFail(errorMessage: String) {
                RtbLog.debug(logTagProvider) {
                    "Banner failed to load with error: $errorMessage"
                }
                loadListener.bannerAdDidFailToReceiveAd(errorMessage)
            }
        }

        request.requestBannerAd(configuration, bannerSize, null)
    }

    @Suppress("unused")
    public fun getBannerView(context: Context, bannerBid: RTBBannerBid, listener: RTBBannerAdInteractionDelegate?): View {
        RtbLog.debug(logTagProvider) {
            "Returning banner view"
        }

        val response = bannerBid.response
        val size = bannerBid.bannerSize

        // Each callback logs and then forwards to the listener if one was given; with a null
        // listener, events are only logged.
        val view = BannerAdView(context, size, response, object : AbstractBannerListener {
            override fun abstractBannerDidClick(networkName: String) {
                RtbLog.debug(logTagProvider) {
                    "Banner recorded click"
                }
                listener?.bannerAdDidRecordClick()

            }

            override fun abstractBannerDidPauseForAd(networkName: String) {
                RtbLog.debug(logTagProvider) {
                    "Banner did pause for ad"
                }
                listener?.bannerAdDidPauseForAd()
            }

            override fun abstractBannerDidResumeAfterAd(networkName: String) {
                RtbLog.debug(logTagProvider) {
                    "Banner did resume after ad"
                }
                listener?.bannerAdDidResumeAfterAd()
            }

            override fun abstractBannerDidFailToRender(error: String, networkName: String) {
                RtbLog.debug(logTagProvider) {
                    "Banner did fail to render with error: $error"
                }
                listener?.bannerAdDidFailToRender(error)
            }
        })

        // Sizes the view to the bid's banner size in pixels, reusing existing layout params or
        // else creating FrameLayout ones; a 320x50 bid gives toPx(320) by toPx(50).
        if (view.layoutParams != null) {
            view.layoutParams.width = DisplayUtils.toPx(size.width)
            view.layoutParams.height = DisplayUtils.toPx(size.height)
        } else {
            view.layoutParams = FrameLayout.LayoutParams(DisplayUtils.toPx(size.width), DisplayUtils.toPx(size.height))
        }

        // No DSP adapter protocol is attached here, unlike RTBBannerView, which looks one up by
        // bidder name.
        view.setProtocol(null)

        return view
    }

    private class LoadTestAdCallback: RequestCallback {
        override fun requestDidSuccess(response: RTBResponse) {
            val bannerBid = RTBBannerBid(response, null!!)
            RtbLog.debug(logTagProvider) {
                "Banner did load with bid: $bannerBid"
            }
            throw NullPointerException()
        }

        override fun requestDidFail(errorMessage: String) {
            RtbLog.debug(logTagProvider) {
                "Banner failed to load with error: $errorMessage"
            }
            throw NullPointerException()
        }

    }
}
