package com.melnoto.sdk.banner

import android.app.Application
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.melnoto.sdk.RTBBannerSize
import com.melnoto.sdk.onNextActivityResumed
import com.melnoto.sdk.internal.adformats.RTBAdWebView
import com.melnoto.sdk.internal.adformats.banners.RTBAdInteractionDelegate
import com.melnoto.sdk.loader.AdLoader
import com.melnoto.sdk.loader.AdLoaderListener
import com.melnoto.sdk.logging.DisplayUtils
import com.melnoto.sdk.protocols.RTBDSPBannerProtocol
import com.melnoto.sdk.response.RTBResponse

/**
 * Shows one banner: the creative in the SDK's web view, or the view of the DSP adapter that won.
 * RTBBannerView and RTBBannerAdProvider make one per bid; RTBBannerAd keeps one that loads its own
 * ads through an AdLoader.
 */
class BannerAdView(context: Context) : FrameLayout(context) {

    private var size: RTBBannerSize? = null
    private var response: RTBResponse? = null
    private var listener: AbstractBannerListener? = null
    private var protocol: RTBDSPBannerProtocol? = null

    // Set once the view is handed to the app; loads that finish after that are shown at once.
    private var prepared = false

    constructor(context: Context, size: RTBBannerSize, response: RTBResponse, listener: AbstractBannerListener) : this(context) {
        this.size = size
        this.response = response
        this.listener = listener
    }

    /**
     * Sets the adapter that rendered the ad (null for the SDK's own web view) and shows the ad.
     */
    fun setProtocol(protocol: RTBDSPBannerProtocol?) {
        this.protocol = protocol
        show()
    }

    /**
     * Lazy, so views made per bid never create a loader.
     */
    internal val loader: AdLoader by lazy { AdLoader(loaderListener) }

    val signalCollector get() = loader.signalCollector

    var dspAdapters: List<RTBDSPBannerProtocol>?
        get() = loader.dspAdapters
        set(value) {
            // Each adapter gets the loader's DSP listener before it is stored; null clears the
            // list.
            loader.dspAdapters = value?.onEach { it.setAdDelegate(loader.dspListener) }
        }

    var lastResponse: RTBResponse?
        get() = loader.response
        set(value) {
            loader.response = value
        }

    fun setDelegate(listener: BannerEventListener) {
        this.listener = listener
    }

    /**
     * Called when the view is handed to the app: shows the ad loaded so far, if any.
     */
    fun prepare() {
        prepared = true
        show()
    }

    private fun show() {
        // Nothing is shown until a response exists.
        val response = response ?: return
        // The previous ad view is removed first, so only one ad is ever a child.
        removeAllViews()
        val protocol = protocol
        val adView: View? = if (protocol != null) protocol.getBannerView() else RTBAdWebView(context).apply {
            adInteractionDelegate = clickDelegate
            // The price macro becomes the CPM's toString, e.g. 1.5 gives "1.5".
            renderAd(response.adCreative.replace("\${AUCTION_PRICE}", response.pricingCPM.toString()))
        }
        if (adView == null) {
            listener?.abstractBannerDidFailToRender("Failed to get the ad view!", protocol?.getBidderName() ?: NETWORK_NAME)
            return
        }
        val size = size
        val params = if (size != null) {
            // The size is in dp and is converted to px and centred; without a size the ad fills
            // the view.
            LayoutParams(DisplayUtils.toPx(size.width), DisplayUtils.toPx(size.height), Gravity.CENTER)
        } else {
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        addView(adView, params)
    }

    private val loaderListener = object : AdLoaderListener {
        override fun loaderDidLoad(response: RTBResponse, networkName: String) {
            this@BannerAdView.response = response
            // The adapter is matched by bidder name; no match leaves null and the web view renders
            // the creative.
            protocol = dspAdapters?.firstOrNull { it.getBidderName() == response.bidder }
            // Before prepare the response is only stored; prepare() shows it later.
            if (prepared) show()
            (listener as? BannerEventListener)?.abstractBannerDidLoad(response, networkName)
        }

        override fun loaderDidFailToLoad(error: String, networkName: String) {
            (listener as? BannerEventListener)?.abstractBannerDidFailToLoad(error, networkName)
        }

        override fun dspDidRecordClick(networkName: String) {
            listener?.abstractBannerDidClick(networkName)
        }

        override fun dspDidPauseForAd(networkName: String) {
            listener?.abstractBannerDidPauseForAd(networkName)
        }

        override fun dspDidResumeAfterAd(networkName: String) {
            listener?.abstractBannerDidResumeAfterAd(networkName)
        }
    }

    // A click opens the ad outside the app; the next activity resumed is the return to the app.
    private var awaitingReturn = false

    private val clickDelegate = object : RTBAdInteractionDelegate {
        override fun didClick() {
            // Only one return hook is registered until the app resumes, so repeated clicks do not
            // stack resume reports.
            if (!awaitingReturn) {
                awaitingReturn = true
                (context.applicationContext as? Application)?.onNextActivityResumed {
                    awaitingReturn = false
                    listener?.abstractBannerDidResumeAfterAd(NETWORK_NAME)
                }
            }
            // Click and pause are reported on every click, even while a return is awaited.
            listener?.abstractBannerDidClick(NETWORK_NAME)
            listener?.abstractBannerDidPauseForAd(NETWORK_NAME)
        }
    }

    private companion object {
        // The name the SDK's own ads report under, as AdLoader.sourceName.
        const val NETWORK_NAME = "Bidvale"
    }
}
