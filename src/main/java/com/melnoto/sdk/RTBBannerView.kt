/*
 * A FrameLayout that loads a banner into itself and reports what happens to a delegate. Each load
 * builds a new AdLoader, gives it the configured DSP adapters and keeps it as the current session.
 * When the loader succeeds, the view clears its children, picks the adapter whose bidder name
 * matches the response, adds a BannerAdView sized to bannerSize and notifies the delegate.
 * Interaction events from both the BannerAdView and the loader's DSP path go through one listener,
 * which logs them and forwards them to the delegate along with this view.
 */
package com.melnoto.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import com.melnoto.sdk.banner.AbstractBannerListener
import com.melnoto.sdk.banner.BannerAdView
import com.melnoto.sdk.loader.AdLoader
import com.melnoto.sdk.loader.AdLoaderListener
import com.melnoto.sdk.logging.DisplayUtils
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.logging.SdkInitializer
import com.melnoto.sdk.protocols.RTBDSPBannerProtocol
import com.melnoto.sdk.response.RTBResponse

/**
 * This class is used to define and render an rtb banner
 */
@SuppressLint("SetJavaScriptEnabled")
class RTBBannerView : FrameLayout {
    /**
     * Changing the size resizes the view at once. Existing params are updated in place and laid
     * out again; otherwise new params are assigned, which goes through setLayoutParams below. A
     * 728x90 size gives toPx(728) by toPx(90).
     */
    var bannerSize: RTBBannerSize = RTBBannerSize.banner320x50
        set(value) {
            field = value
            if (this.layoutParams != null) {
                this.layoutParams.width = DisplayUtils.toPx(bannerSize.width)
                this.layoutParams.height = DisplayUtils.toPx(bannerSize.height)
                requestLayout()
            } else {
                this.layoutParams = LayoutParams(DisplayUtils.toPx(bannerSize.width), DisplayUtils.toPx(bannerSize.height))
            }
        }

    /**
     * Each adapter gets dspListener assigned on every load, replacing any delegate set earlier.
     */
    var dspAdapters: List<RTBDSPBannerProtocol>? = null

    var delegate: RTBBannerViewDelegate? = null

    /**
     * Replaced on each load, and read when a load succeeds to find the adapters from which the
     * matching protocol is chosen.
     */
    private var currentSession: AdLoader? = null

    private val logTagProvider = LogTag { this.logTag }

    private val logTag: String
        get() {
            return getLogTag()
        }

    /**
     * Each constructor initialises the SDK with the application context.
     */
    constructor(context: Context) : super(context) {
        SdkInitializer.initialize(getContext().applicationContext)
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        SdkInitializer.initialize(getContext().applicationContext)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        SdkInitializer.initialize(getContext().applicationContext)
    }

    /**
     * Whatever size the caller passes is replaced with bannerSize in pixels after super stores the
     * params. If the params end up null, assigning new LayoutParams enters this method again, this
     * time with non-null params.
     */
    override fun setLayoutParams(params: ViewGroup.LayoutParams?) {
        super.setLayoutParams(params)
        if (this.layoutParams != null) {
            this.layoutParams.width = DisplayUtils.toPx(bannerSize.width)
            this.layoutParams.height = DisplayUtils.toPx(bannerSize.height)
        } else {
            this.layoutParams = LayoutParams(DisplayUtils.toPx(bannerSize.width), DisplayUtils.toPx(bannerSize.height))
        }
    }

    fun load(configuration: RTBBannerRequestConfiguration) {
        RtbLog.debug(logTagProvider) {
            "Load method called with configuration $configuration"
        }

        // Here dspListener belongs to the new loader. onEach returns the same list, so the
        // adapters get that listener and are also stored on the loader; a null adapter list leaves
        // both unset.
        currentSession = AdLoader(adLoaderDelegate).apply {
            this.dspAdapters = this@RTBBannerView.dspAdapters?.onEach {
                it.setAdDelegate(dspListener)
            }
        }

        currentSession?.load(configuration, bannerSize)
    }

    private val adLoaderDelegate = object: AdLoaderListener {
        override fun loaderDidLoad(response: RTBResponse, networkName: String) {
            // A missing bidder is reported as an empty string.
            val bidInfo = RTBBidInfo(response.pricingCPM, response.bidder ?: "", response.creativeId, response.campaignId)
            RtbLog.debug(logTagProvider) {
                "Banner from network: $networkName did load with bid info: $bidInfo"
            }

            // Drops the previous banner so that only the new creative is shown.
            removeAllViews()

            var bannerProtocol: RTBDSPBannerProtocol? = null

            // Picks the adapter whose bidderName matches the response's bidder; if none match or
            // no adapters are set, the protocol stays null. The bidder is read from the response
            // argument, which may come from an earlier session than the current one.
            currentSession?.let { session ->
                session.dspAdapters?.let { adapters ->
                    val bidderName = response.bidder
                    bannerProtocol = adapters.firstOrNull { protocol -> protocol.getBidderName() == bidderName }
                }
            }

            // With no matching adapter, the view gets a null protocol.
            val view = BannerAdView(context, bannerSize, response, bannerDelegate).apply { setProtocol(bannerProtocol) }

            addView(view)

            // The delegate hears about the ad only after the new view is attached.
            delegate?.bannerViewDidReceiveAd(this@RTBBannerView, bidInfo, networkName)
        }

        override fun loaderDidFailToLoad(error: String, networkName: String) {
            RtbLog.debug(logTagProvider) {
                "Banner from network: $networkName failed to load with error: $error"
            }

            delegate?.bannerViewDidFailToReceiveAd(this@RTBBannerView, error, networkName)
        }

        // DSP events go through bannerDelegate so they are logged and forwarded the same way as
        // events from the BannerAdView.
        override fun dspDidRecordClick(networkName: String) {
            bannerDelegate.abstractBannerDidClick(networkName)
        }

        override fun dspDidPauseForAd(networkName: String) {
            bannerDelegate.abstractBannerDidPauseForAd(networkName)
        }

        override fun dspDidResumeAfterAd(networkName: String) {
            bannerDelegate.abstractBannerDidResumeAfterAd(networkName)
        }
    }


    private val bannerDelegate = object: AbstractBannerListener {
        override fun abstractBannerDidClick(networkName: String) {
            RtbLog.debug(logTagProvider) {
                "Banner from network: $networkName recorded click"
            }
            delegate?.bannerViewDidRecordClick(this@RTBBannerView, networkName)
        }

        override fun abstractBannerDidPauseForAd(networkName: String) {
            RtbLog.debug(logTagProvider) {
                "Banner from network: $networkName did pause for ad"
            }
            delegate?.bannerViewDidPauseForAd(this@RTBBannerView, networkName)
        }

        override fun abstractBannerDidResumeAfterAd(networkName: String) {
            RtbLog.debug(logTagProvider) {
                "Banner from network: $networkName did resume after ad"
            }
            delegate?.bannerViewDidResumeAfterAd(this@RTBBannerView, networkName)
        }

        override fun abstractBannerDidFailToRender(error: String, networkName: String) {
            RtbLog.debug(logTagProvider) {
                "Banner from network: $networkName did fail to render with error: $error"
            }
            // Unlike the other callbacks, this one does not pass the view to the delegate.
            delegate?.bannerViewDidFailToRender(error, networkName)
        }
    }


    internal companion object {
        internal fun getLogTag(): String {
            return "RTBBannerView"
        }
    }
}
