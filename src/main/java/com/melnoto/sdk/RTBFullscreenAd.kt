/*
 * Loads one fullscreen bid at a time and shows it either through a matching DSP adapter or through
 * the SDK's own RTBFullscreenActivity. load collects signals from the adapters and sends the
 * request. The request callback stores the winning response, then either hands the creative to the
 * adapter whose bidder name matches or tells the delegate directly. show prefers an adapter that
 * reported a loaded ad; otherwise presentAd starts the activity and listens for its click and
 * finish broadcasts. currentBidResponse doubles as the busy flag: load refuses while it is set,
 * and a failure or a show clears it.
 */
package com.melnoto.sdk

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.melnoto.sdk.internal.adformats.fullscreen.RTBFullscreenActivity
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.logging.SdkInitializer
import com.melnoto.sdk.protocols.RTBBidderExtraInfo
import com.melnoto.sdk.protocols.RTBDSPInterstitialDelegate
import com.melnoto.sdk.protocols.RTBDSPInterstitialProtocol
import com.melnoto.sdk.request.FullscreenAdRequest
import com.melnoto.sdk.request.RequestCallback
import com.melnoto.sdk.response.RTBResponse

class RTBFullscreenAd(context: Context) {
    
    private val logTag: LogTag = LogTag { "RTBFullscreenAd" }

    /**
     * Its listener is set in init, and load sends every request through it.
     */
    private val requestManager = FullscreenAdRequest()

    /**
     * Handler used to ensure delegate callbacks are fired on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The winning bid from the last successful request. While it is non-null, load returns false,
     * until a show or a failure clears it.
     */
    private var currentBidResponse: RTBResponse? = null

    /**
     * Receiver registered in presentAd. onReceive ignores broadcasts once this is null, so
     * clearing it in tryUnregisterReceiver also silences a receiver that is still attached.
     */
    private var broadcastReceiver: BroadcastReceiver? = null

    /**
     * Activity the receiver is registered on; it is set in presentAd and cleared together with the
     * receiver.
     */
    internal var activity: Activity? = null

    
    var delegate: RTBFullscreenDelegate? = null

    private val signalCollector = RTBDSPSignalCollector()

    /**
     * Adapter that reported dspAdViewDidReceiveAd for the current bid; show gives it priority over
     * presentAd.
     */
    private var loadedAdapter: RTBDSPInterstitialProtocol? = null

    /**
     * Copied from the configuration on each load and read in presentAd as an intent extra.
     */
    internal var forceCloseButton: Boolean = false

    
    /**
     * Setting the list wires each adapter's callbacks to interstitialInteractionDelegate. The same
     * list is passed to the signal collector and searched by bidder name when a response arrives.
     */
    var dspAdapters: List<RTBDSPInterstitialProtocol>? = null
        set(value) {
            field = value
            field?.forEach {
                it.setAdDelegate(interstitialInteractionDelegate)
            }
        }

    /**
     * Adapter callbacks are forwarded to the delegate directly, not posted to the handler, so they
     * arrive on whatever thread the adapter calls from.
     */
    private val interstitialInteractionDelegate = object : RTBDSPInterstitialDelegate {
        override fun dspAdViewDidReceiveAd(ad: RTBDSPInterstitialProtocol, networkName: String) {
            // Bid info is rebuilt from the stored response; with none stored, the price falls back
            // to 0 and the bidder to empty.
            val bidInfo = RTBBidInfo(
                currentBidResponse?.pricingCPM ?: 0f,
                currentBidResponse?.bidder ?: "",
                currentBidResponse?.creativeId,
                currentBidResponse?.campaignId
            )
            RtbLog.d(logTag, "ad loaded for DSP adapter with name: $networkName and bid info: $bidInfo")
            // Recorded so that the next show routes through this adapter instead of presentAd.
            loadedAdapter = ad
            delegate?.fullscreenAdDidReceiveAd(this@RTBFullscreenAd, bidInfo, networkName)
        }

        override fun dspAdViewDidFailToReceiveAd(
            ad: RTBDSPInterstitialProtocol,
            errorMessage: String,
            networkName: String
        ) {
            RtbLog.d(logTag, "error: $errorMessage - for DSP adapter with name: $networkName")
            // The failed bid is dropped, so a new load is allowed.
            currentBidResponse = null
            delegate?.fullscreenAdDidFailToReceiveAd(this@RTBFullscreenAd, errorMessage, networkName)
        }

        override fun dspAdViewDidRecordClick(ad: RTBDSPInterstitialProtocol, networkName: String) {
            RtbLog.d(logTag, "for DSP adapter with name: $networkName")
            delegate?.fullscreenAdDidRecordClick(this@RTBFullscreenAd, networkName)
        }

        override fun dspAdViewDidPauseForAd(ad: RTBDSPInterstitialProtocol, networkName: String) {
            RtbLog.d(logTag, "for DSP adapter with name: $networkName")
            delegate?.fullscreenAdDidPauseForAd(this@RTBFullscreenAd, networkName)
        }

        override fun dspAdViewDidResumeAfterAd(ad: RTBDSPInterstitialProtocol, networkName: String) {
            RtbLog.d(logTag, "for DSP adapter with name: $networkName")
            delegate?.fullscreenAdDidResumeAfterAd(this@RTBFullscreenAd, networkName)
        }
    }

    init {
        SdkInitializer.initialize(context.applicationContext)
        requestManager.listener = object : RequestCallback {
            override fun requestDidSuccess(response: RTBResponse) {
                // Built before the price macro is substituted, and used only when no adapter
                // matches the bidder.
                val bidInfo = RTBBidInfo(
                    response.pricingCPM,
                    response.bidder ?: "",
                    response.creativeId,
                    response.campaignId
                )
                RtbLog.d(logTag, "Ad request success!")

                // Substitute the winning price macro in the creative
                response.adCreative = response.adCreative.replace(
                    "\${AUCTION_PRICE}",
                    response.pricingCPM.toString()
                )

                currentBidResponse = response
                // Drops an adapter loaded for an earlier bid so that show cannot display that old
                // ad for this new one.
                loadedAdapter = null
                // The first adapter whose bidder name equals the response's bidder gets the
                // creative. With no match or a null list, the SDK renders the bid itself.
                val adapter = dspAdapters?.firstOrNull { it.getBidderName() == response.bidder }

                // Substitutes the same price macro into the impression URL; for example, with
                // pricingCPM 1.5 the macro becomes "1.5". The adapter reports back through
                // interstitialInteractionDelegate.
                fun deliverCreative(adapter: RTBDSPInterstitialProtocol) {
                    val impressionUrl = response.impressionUrl
                        ?.replace(
                            "\${AUCTION_PRICE}",
                            response.pricingCPM.toString()
                        )
                    adapter.renderCreative(
                        response.adCreative,
                        RTBBidderExtraInfo(response.clickUrl, impressionUrl)
                    )
                }

                if (adapter != null) {
                    RtbLog.d(logTag, "Will pass the ad to ${response.bidder}")
                    // Rendering is posted to the main thread. The delegate hears of the load only
                    // when the adapter later calls dspAdViewDidReceiveAd.
                    handler.post { deliverCreative(adapter) }
                    return
                }
                // No adapter matched, so the delegate is told at once, and show later falls
                // through to presentAd.
                handler.post {
                    delegate?.fullscreenAdDidReceiveAd(this@RTBFullscreenAd, bidInfo, getNetworkName())
                }
            }

            override fun requestDidFail(errorMessage: String) {
                RtbLog.d(logTag, "Failure: $errorMessage")
                // Both are cleared so that a new load is accepted and show has nothing stale to
                // present.
                currentBidResponse = null
                loadedAdapter = null
                handler.post {
                    delegate?.fullscreenAdDidFailToReceiveAd(this@RTBFullscreenAd, errorMessage, getNetworkName())
                }
            }
        }
    }

    /**
     * Network name reported for ads that the SDK renders itself rather than through an adapter.
     */
    private fun getNetworkName(): String = "Examplenet"

    /**
     * Returns false without sending a request while a bid is held. Otherwise it returns true at
     * once, and the outcome arrives later through the delegate.
     */
    fun load(configuration: RTBFullscreenRequestConfiguration): Boolean {
        if (currentBidResponse != null) {
            RtbLog.e(logTag, "Cannot load a new ad when ad is already loaded, to present the ad call show(activity) method.")
            return false
        }

        RtbLog.d(
            logTag,
            "Will load with placementId: ${configuration.placementId}, for appId: ${configuration.bundleId}"
        )
        forceCloseButton = configuration.forceCloseButtonForMraid
        // The request is sent only when the collector calls back; the callback's second argument
        // is ignored.
        signalCollector.collectSignal(dspAdapters) { signals, _ ->
            requestManager.requestFullscreenAd(configuration, signals)
        }

        return true
    }

    fun show(activity: Activity): Boolean {
        // An adapter that rendered the creative shows it itself. presentAd runs only when no
        // adapter has reported a loaded ad.
        // The bid and adapter are dropped when the adapter shows it, as presentAd does, so a new
        // load is allowed and the spent adapter is not shown again.
        loadedAdapter?.let { adapter ->
            currentBidResponse = null
            loadedAdapter = null
            return adapter.show(activity)
        }
        return presentAd(activity)
    }

    /**
     * Returns false when no bid is stored. Otherwise it registers the receiver, starts the
     * activity, posts the pause callback and clears the bid.
     */
    internal fun presentAd(activity: Activity): Boolean {
        val bidResponse = currentBidResponse ?: run {
            RtbLog.d(logTag, "Cannot show fullscreen, ad not loaded")
            return false
        }

        // A receiver still waiting for an earlier ad's finish is released before it is replaced.
        tryUnregisterReceiver()
        val receiver = createBroadcastReceiver()
        broadcastReceiver = receiver
        val filter = IntentFilter()
        filter.addAction("MRAID_AD_CLICKED")
        filter.addAction("MRAID_FULLSCREEN_ACTIVITY_FINISH")
        // On API 33 and later, registration must state whether other apps may send to the
        // receiver; here they may not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(receiver, filter)
        }

        // Set only after tryUnregisterReceiver, which nulls activity; the reverse order would lose
        // the activity needed to unregister later.
        this.activity = activity
        val fullscreenIntent = Intent(activity, RTBFullscreenActivity::class.java)
        // The markup travels in a static field on RTBFullscreenActivity, while the close delay and
        // close-button flag travel as intent extras under these exact keys.
        RTBFullscreenActivity.adMarkup = bidResponse.adCreative
        fullscreenIntent.putExtra("Close_button_delay", bidResponse.closeButtonDelay)
        fullscreenIntent.putExtra("Force_native_close_button", forceCloseButton)
        this.activity?.startActivity(fullscreenIntent)
        handler.post {
            delegate?.fullscreenAdDidPauseForAd(this@RTBFullscreenAd, getNetworkName())
        }
        // Cleared once the activity has been started, so load may run again while the ad is on
        // screen.
        currentBidResponse = null
        return true
    }

    /**
     * A finish broadcast unregisters the receiver and calls resume directly, while a click is
     * posted to the main thread.
     */
    private fun createBroadcastReceiver(): BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts arriving after tryUnregisterReceiver has nulled the field are dropped.
            if (broadcastReceiver == null) {
                return
            }
            val action = intent.action ?: return
            when (action) {
                "MRAID_FULLSCREEN_ACTIVITY_FINISH" -> {
                    tryUnregisterReceiver()
                    delegate?.fullscreenAdDidResumeAfterAd(this@RTBFullscreenAd, getNetworkName())
                }

                "MRAID_AD_CLICKED" -> handler.post {
                    delegate?.fullscreenAdDidRecordClick(this@RTBFullscreenAd, getNetworkName())
                }
            }
        }
    }

    /**
     * Swallows the IllegalArgumentException thrown for a receiver that is not registered. activity
     * and broadcastReceiver are cleared in every case.
     */
    private fun tryUnregisterReceiver() {
        try {
            broadcastReceiver?.let { activity?.unregisterReceiver(it) }
        } catch (e: IllegalArgumentException) {
            RtbLog.d(logTag, "Broadcast receiver already unregistered!")
        }
        activity = null
        broadcastReceiver = null
    }
}
