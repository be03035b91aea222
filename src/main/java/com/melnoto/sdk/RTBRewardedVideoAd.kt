package com.melnoto.sdk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.melnoto.sdk.banner.AdCacheStore
import com.melnoto.sdk.banner.AdCallbackWrapper
import com.melnoto.sdk.banner.AdData
import com.melnoto.sdk.banner.CacheCallback
import com.melnoto.sdk.l0.ErrorCode
import com.melnoto.sdk.l0.ErrorException
import com.melnoto.sdk.factory.ActionQueue
import com.melnoto.sdk.factory.LogConfig
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.logging.SdkInitializer
import com.melnoto.sdk.model.ContentItem
import com.melnoto.sdk.model.VastAd
import com.melnoto.sdk.presenter.RewardedPresenterDecorator
import com.melnoto.sdk.presenter.VastRewardedPresenter
import com.melnoto.sdk.protocols.RTBBidderExtraInfo
import com.melnoto.sdk.protocols.RTBDSPRewardedVideoDelegate
import com.melnoto.sdk.protocols.RTBDSPRewardedVideoProtocol
import com.melnoto.sdk.queue.Constants
import com.melnoto.sdk.request.RequestCallback
import com.melnoto.sdk.request.RewardedVideoAdRequest
import com.melnoto.sdk.response.RTBResponse
import com.melnoto.sdk.rewarded.PresenterListener
import com.melnoto.sdk.rewarded.RewardedVideoAdapter
import com.melnoto.sdk.screen.ScreenSize
import com.melnoto.sdk.activity.AdContext
import com.melnoto.sdk.vast.AdLoader
import com.melnoto.sdk.vast.VastAdData
import com.melnoto.sdk.video.VideoListener

/**
 * Loads and shows rewarded video ads obtained through real-time bidding.
 *
 * @param context The Android context used to load and present the ad.
 */
class RTBRewardedVideoAd(private val context: Context) {

    /**
     * The delegate responsible for handling lifecycle events of the rewarded video ad,
     * such as ad loading, reward granting, and failures.
     */
    var delegate: RTBRewardedVideoDelegate? = null


    /**
     * A list of DSP (Demand-Side Platform) adapters responsible for providing ad content.
     * The delegate is set automatically when this list is populated.
     */
    var dspAdapters: List<RTBDSPRewardedVideoProtocol>? = null
        set(value) {
            // The delegate is attached only when the list is assigned. Adapters added to the same
            // list object later never get it, so assign a new list instead.
            field = value
            value?.forEach {
                it.setAdDelegate(delegate = rewardedVideoInteractionDelegate)
            }
        }

    /**
     * The tag is supplied lazily through a lambda, so TAG from the companion object is read only
     * when a log line is built.
     */
    private val log = LogTag { TAG }

    /**
     * Indicates whether the ad should be muted when it starts.
     * This property is set based on the configuration provided when the ad is loaded.
     */
    private var muteOnStart = false

    /**
     * Internal handler to manage ad interaction events on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The current bid response associated with the loaded ad, or `null` if no ad is loaded.
     */
    private var currentBid: RTBResponse? = null

    /**
     * Sends the ad request for the auction.
     */
    private val requestManager = RewardedVideoAdRequest()

    /**
     * Collects signals required for the auction process, such as contextual data about the ad request.
     */
    private val signalCollector = RTBDSPSignalCollector()

    /**
     * The presenter for ads rendered by this SDK.
     */
    private var presenter: RewardedVideoAdapter? = null

    /**
     * Reference to the currently loaded ad data: the VAST ad, its parameters, the cached video
     * and the end card.
     */
    private var cachedAd: AdData? = null

    /**
     * Reference to the currently active adapter, responsible for handling the display of the ad.
     */
    private var activeAdapter: RTBDSPRewardedVideoProtocol? = null

    /**
     * Initializes the SDK and sets up the auction listener.
     */
    init {
        // init SDK
        SdkInitializer.initialize(context = context.applicationContext)

        // setup auction listener
        requestManager.listener = object : RequestCallback {
            // The steps run in a fixed order: expand the price macro, store the bid, then route to
            // a DSP adapter or to the built-in VAST presenter. Both paths use the expanded
            // creative.
            override fun requestDidSuccess(response: RTBResponse) {
                if (RtbLog.isLoggable(Log.DEBUG)) {
                    RtbLog.logLong(Log.DEBUG, RtbLog.withTag(log, "Ad request success!"))
                }

                // replace the auction price macro in the creative with the bid CPM
                response.adCreative = response.adCreative.replace("\${AUCTION_PRICE}",
                    response.pricingCPM.toString()
                )

                // store the current bid
                currentBid = response

                // reset the active adapter
                activeAdapter = null

                // try to find an adapter for the winning bidder
                val adapter = dspAdapters?.firstOrNull {
                    // The first adapter whose bidder name equals the winning bidder is used. If
                    // several adapters share a name, the later ones are never chosen.
                    it.getBidderName() == response.bidder
                }

                // A match hands the creative to the adapter. None of the presenter, cache or VAST
                // objects below are created for this bid.
                if (adapter != null) {
                    if (RtbLog.isLoggable(Log.DEBUG)) {
                        RtbLog.logLong(
                            Log.DEBUG,
                            RtbLog.withTag(log, "Will pass the ad to " + response.bidder)
                        )
                    }

                    // let the adapter render the creative
                    val impressionUrl =
                        response.impressionUrl?.replace(oldValue = "\${AUCTION_PRICE}", newValue = response.pricingCPM.toString())
                    // Rendering is posted to the main looper because the request callback is not
                    // assumed to run on the UI thread.
                    mainHandler.post {
                        adapter.renderCreative(
                            response.adCreative,
                            RTBBidderExtraInfo (
                                clickUrl = response.clickUrl,
                                impressionUrl = impressionUrl
                            )
                        )
                    }
                    // activeAdapter is not set here. It is set only when the adapter reports
                    // dspAdViewDidReceiveAd, and until then show() falls through to the presenter
                    // checks.
                    return
                }

                // set-up the presenter
                presenter = RewardedVideoAdapter(
                    context = context,
                    adListener = object : PresenterListener {
                        // Loading success is only logged here. The delegate learns of it from
                        // notifyAdReceived after caching finishes.
                        override fun onRewardedLoaded() {
                            if (RtbLog.isLoggable(Log.VERBOSE)) {
                                RtbLog.logLong(Log.VERBOSE, RtbLog.withTag(log, "onRewardedLoaded"))
                            }
                        }

                        // A load failure clears the bid, so load() accepts a new request
                        // afterwards.
                        override fun onRewardedLoadFailed(error: Throwable?) {
                            if (RtbLog.isLoggable(Log.VERBOSE)) {
                                RtbLog.logLong(Log.VERBOSE, RtbLog.withTag(log, "onRewardedLoadFailed"))
                            }

                            // clean-up
                            currentBid = null
                            presenter = null
                            cachedAd = null

                            // notify ...
                            delegate?.rewardedVideoAdDidFailToReceiveAd(
                                ad = this@RTBRewardedVideoAd,
                                error = "Error: " + error?.message,
                                adNetworkName = "Vexaro"
                            )
                        }

                        override fun onRewardedOpened() {
                            if (RtbLog.isLoggable(Log.VERBOSE)) {
                                RtbLog.logLong(Log.VERBOSE, RtbLog.withTag(log, "onRewardedOpened"))
                            }
                        }

                        // Closing clears the bid, presenter and cached ad, so the object can load
                        // again. The delegate then gets the resume event that pairs with the pause
                        // event posted by show().
                        override fun onRewardedClosed() {
                            if (RtbLog.isLoggable(Log.VERBOSE)) {
                                RtbLog.logLong(Log.VERBOSE, RtbLog.withTag(log, "onRewardedClosed"))
                            }

                            // clean-up
                            currentBid = null
                            presenter = null
                            cachedAd = null

                            // notify ...
                            delegate?.rewardedVideoAdDidResumeAfterAd(
                                ad = this@RTBRewardedVideoAd, adNetworkName = "Vexaro"
                            )
                        }

                        override fun onRewardedClick() {
                            if (RtbLog.isLoggable(Log.VERBOSE)) {
                                RtbLog.logLong(Log.VERBOSE, RtbLog.withTag(log, "onRewardedClick"))
                            }

                            // notify ...
                            delegate?.rewardedVideoAdDidRecordClick(
                                ad = this@RTBRewardedVideoAd, adNetworkName = "Vexaro"
                            )
                        }

                        override fun onReward() {
                            if (RtbLog.isLoggable(Log.VERBOSE)) {
                                RtbLog.logLong(Log.VERBOSE, RtbLog.withTag(log, "onReward"))
                            }

                            // notify ...
                            delegate?.rewardedVideoAdDidReceiveReward(
                                ad = this@RTBRewardedVideoAd, adNetworkName = "Vexaro"
                            )
                        }
                    }
                )

                presenter?.videoListener = object : VideoListener {
                    override fun onVideoStarted() {
                        if (RtbLog.isLoggable(Log.VERBOSE)) {
                            RtbLog.logLong(Log.VERBOSE, RtbLog.withTag(log, "onVideoStarted"))
                        }
                    }

                    // Every terminal video event clears the same three fields. That releases the
                    // guard in load() even if the close event never arrives.
                    override fun onVideoFinished() {
                        if (RtbLog.isLoggable(Log.VERBOSE)) {
                            RtbLog.logLong(Log.VERBOSE, RtbLog.withTag(log, "onVideoFinished"))
                        }

                        // clean-up
                        currentBid = null
                        presenter = null
                        cachedAd = null
                    }

                    override fun onVideoError(progressPercentage: Int) {
                        if (RtbLog.isLoggable(Log.WARN)) {
                            RtbLog.logLong(Log.WARN, RtbLog.withTag(log, "onVideoError"))
                        }

                        // clean-up
                        currentBid = null
                        presenter = null
                        cachedAd = null
                    }

                    override fun onVideoDismissed(progressPercentage: Int) {
                        if (RtbLog.isLoggable(Log.VERBOSE)) {
                            RtbLog.logLong(Log.VERBOSE, RtbLog.withTag(log, "onVideoDismissed"))
                        }

                        // clean-up
                        currentBid = null
                        presenter = null
                        cachedAd = null
                    }

                    override fun onVideoSkipped() {
                        if (RtbLog.isLoggable(Log.VERBOSE)) {
                            RtbLog.logLong(Log.VERBOSE, RtbLog.withTag(log, "onVideoSkipped"))
                        }

                        // clean-up
                        currentBid = null
                        presenter = null
                        cachedAd = null
                    }
                }

                // prepare for presenter initialization from Vast tag in adCreative
                val vastAd = VastAd(vast = response.adCreative)

                // Enable muteOnStart ...
                vastAd.muteOnStart = muteOnStart

                // Pre-Cache the flow
                val cacheStore = AdCacheStore()

                // The cache callback may fire after the presenter has been cleared by an earlier
                // failure. It therefore reads presenter into a local once and checks it.
                val callback: CacheCallback = object : CacheCallback {
                    override fun onCacheSuccess(
                        adParams: VastAdData?,
                        videoFilePath: String?,
                        endCardData: ContentItem?,
                        endCardFilePath: String?,
                        omidVendors: List<String>?
                    ) {
                        // fix the skipOffset from the bid response
                        val skipOffsetInSeconds = response.closeButtonDelay
                        // A positive close-button delay from the bid overrides the skip offset
                        // parsed from the VAST. Zero or a negative value keeps the VAST value.
                        if (skipOffsetInSeconds > 0) {
                            adParams?.skipOffset = skipOffsetInSeconds
                        }

                        // have verification ?
                        val hasVerification = !adParams?.verificationResources.isNullOrEmpty()

                        // build the ad data ...
                        val data = AdData(
                            ad = vastAd,
                            vastAdData = adParams,
                            videoFilePath = videoFilePath,
                            contentItem = endCardData,
                            endCardFilePath = endCardFilePath
                        )

                        // mark whether verification data is present
                        vastAd.hasVerification = hasVerification

                        // update the cached ad
                        cachedAd = data

                        // Setup the presenter ...
                        val rewardedAdapter = presenter

                        // If presenter is null here, the ad data is still cached and the delegate
                        // is still told the ad was received. show() will then refuse, because it
                        // needs a loaded presenter.
                        if (rewardedAdapter != null) {
                            val vastPresenter = VastRewardedPresenter(
                                context = rewardedAdapter.context,
                                vastAd = vastAd
                            )

                            // The UI and tracking queues are configured the same way. Each one is
                            // separate, so UI actions and tracking actions do not share ordering.
                            val decorator = RewardedPresenterDecorator(
                                controller = vastPresenter,
                                uiQueue = ActionQueue(
                                    type = Constants.AUTO_READABLE,
                                    readableDelay = null
                                ),
                                trackingQueue = ActionQueue(
                                    type = Constants.AUTO_READABLE,
                                    readableDelay = null
                                ),
                                adapter = rewardedAdapter
                            )
                            // The decorator is wired into the presenter, the adapter and the
                            // listener before the destroyed checks below. Those checks read the
                            // controller's presenterDecorator back, so this wiring must come
                            // first.
                            vastPresenter.presenterDecorator = decorator
                            vastPresenter.rewardedPresenterDecorator = decorator
                            rewardedAdapter.adController = decorator
                            decorator.rewardedPresenterListener = rewardedAdapter

                            // isLoaded is set to true only when neither the decorator nor the
                            // controller is destroyed. show() returns false while isLoaded is
                            // false.
                            if (!decorator.isDestroyed) {
                                val controller = decorator.controller!!
                                if (!controller.isDestroyed) {
                                    val activeDecorator = controller.presenterDecorator
                                    if (activeDecorator != null && !activeDecorator.isDestroyed) {
                                        activeDecorator.adapter.apply {
                                            isLoaded = true
                                            lastEventTime = System.currentTimeMillis()
                                            adListener.onRewardedLoaded()
                                        }
                                    }
                                } else {
                                    Log.e(LogConfig.TAG, "VastRewardedPresenter is destroyed")
                                }
                            } else {
                                Log.e(LogConfig.TAG, "RewardedPresenterDecorator is destroyed")
                            }
                        }

                        // A missing bidder name is reported as an empty string, while the creative
                        // and campaign ids pass through as they are.
                        val bidInfo = RTBBidInfo (
                            priceCPM = response.pricingCPM, // bidder price
                            bidder = response.bidder ?: "", // bidder name
                            creativeId = response.creativeId, // id of the creative
                            campaignId = response.campaignId // id of the campaign
                        )

                        // inform the delegate ...
                        mainHandler.post {
                            notifyAdReceived(bidInfo)
                        }
                    }

                    // A cache failure clears the bid so a new load() is allowed. The delegate is
                    // notified on the main thread.
                    override fun onCacheError(error: Throwable?) {
                        // reset the current ad
                        currentBid = null
                        presenter = null
                        cachedAd = null

                        // inform the delegate ...
                        mainHandler.post { notifyAdFailed(error) }
                    }

                    private fun notifyAdReceived(bidInfo: RTBBidInfo) {
                        // tell the delegate the ad has been received
                        delegate?.rewardedVideoAdDidReceiveAd(
                            this@RTBRewardedVideoAd, bidInfo, "Vexaro"
                        )
                    }

                    private fun notifyAdFailed(error: Throwable?) {
                        // inform the delegate ...
                        delegate?.rewardedVideoAdDidFailToReceiveAd(
                            ad = this@RTBRewardedVideoAd,
                            error = "Error: " + error?.message,
                            adNetworkName = "Vexaro"
                        )
                    }
                }

                // The screen size passed to the loader is in physical pixels from the context's
                // display metrics, not in dp.
                with(context) {
                    val displayMetrics = resources.displayMetrics
                    val width = displayMetrics.widthPixels
                    val height = displayMetrics.heightPixels

                    AdLoader(
                        context = this,
                        screenSize = ScreenSize(
                            width = width, height = height
                        ),
                    ).load(
                        response.adCreative,
                        AdCallbackWrapper(
                            /* cacheStore = */ cacheStore,
                            /* context = */ this,
                            /* callback = */ callback
                        )
                    )
                }
            }

            // Unlike the other failure paths, this one also clears activeAdapter. That way a stale
            // DSP adapter cannot be shown after a failed auction.
            override fun requestDidFail(errorMessage: String) {
                if (RtbLog.isLoggable(Log.DEBUG)) {
                    RtbLog.logLong(Log.DEBUG, RtbLog.withTag(log, "Failure: $errorMessage"))
                }

                // clean the current ad
                currentBid = null
                presenter = null
                cachedAd = null
                activeAdapter = null

                // inform the delegate ...
                mainHandler.post {
                    // inform the delegate
                    delegate?.rewardedVideoAdDidFailToReceiveAd(
                        ad = this@RTBRewardedVideoAd,
                        error = errorMessage,
                        adNetworkName = "Vexaro"
                    )
                }
            }


        }
    }

    /**
     * Load a rewarded video ad (Vast) into this object.
     *
     * @param configuration Builder that specifies PlacementId and other ad properties
     * @return TRUE if ad can be loaded, FALSE if one is already loaded
     */
    fun load(configuration: RTBRewardedVideoRequestConfiguration): Boolean {
        // A non-null bid blocks any new request. The bid is cleared only by show-related, close,
        // error or failure callbacks, so a loaded but unshown ad keeps blocking.
        if (currentBid != null) {
            if (RtbLog.isLoggable(Log.ERROR)) {
                RtbLog.logLong(Log.ERROR, RtbLog.withTag(log, "Cannot load a new ad when ad is already loaded, to present the ad call show(activity) method."))
            }
            return false
        }

        if (RtbLog.isLoggable(Log.DEBUG)) {
            RtbLog.logLong(Log.DEBUG, RtbLog.withTag(log, "Will load with placementId: " + configuration.placementId + ", for appId: " + configuration.bundleId))
        }

        // get the config
        muteOnStart = configuration.muteOnStart

        // collect signals
        signalCollector.collectSignal(dspAdapters) { signals, _ ->
            // pass it to the processor
            requestManager.requestRewardedVideoAd(
                configuration = configuration, signals = signals)
        }

        // all good
        return true
    }

    /**
     * Show the loaded ad.
     *
     * @param activity Activity to show the ad in
     * @return true if a loaded ad was handed over for presentation, false if no ad is ready
     */
    fun show(activity: Activity): Boolean {
        // A DSP adapter that reported a loaded ad takes priority. Its result is returned directly,
        // skipping the bid, presenter, expiry and pause-event steps below.
        activeAdapter?.let { adapter ->
            // The adapter's ad is handed over, so the bid is used up and a new load may start.
            currentBid = null
            activeAdapter = null
            return adapter.show(activity = activity)
        }

        // make sure we have something to show
        if (currentBid == null) {
            if (RtbLog.isLoggable(Log.DEBUG)) {
                RtbLog.logLong(Log.DEBUG, RtbLog.withTag(log, "Cannot show rewarded video, ad not loaded"))
            }
            return false
        }

        val localPresenter = presenter

        // A presenter that exists but has not yet reached isLoaded (caching still running) counts
        // as not ready.
        if (localPresenter == null || !localPresenter.isLoaded) {
            return false
        }

        // the cached ad becomes the current ad data
        AdContext.currentAdData = cachedAd

        if (localPresenter.adController != null) {
            // check if ad has expired (30 minutes)
            val start = localPresenter.lastEventTime

            // Ads expire 1800000 ms (30 minutes) after lastEventTime. For example, a start of 1000
            // expires from 1801000 onward. The value -1 means no timestamp, and such an ad never
            // expires here.
            if (System.currentTimeMillis() >= start + 1800000 && start != -1L) {
                if (RtbLog.isLoggable(Log.ERROR)) {
                    RtbLog.logLong(Log.ERROR, RtbLog.withTag(localPresenter.logTag, "Ad has expired."))
                }

                // Resetting the flag and the timestamp makes a second show() call on the same
                // presenter return false instead of re-running the expiry path.
                localPresenter.isLoaded = false
                localPresenter.lastEventTime = -1

                // tear down the presenter chain
                val decorator = localPresenter.adController
                if (decorator != null) {
                    val controller = decorator.controller!!
                    val receiver = controller.receiver
                    if (receiver != null) {
                        val registry = receiver.actionRegistry!!
                        // unregister the receiver from all of its actions
                        synchronized(registry.receivers) {
                            val records = registry.receivers.remove(receiver)
                            if (records != null) {
                                // The loop walks backwards, so removeAt does not shift the indices
                                // still to be visited.
                                for (index in records.size - 1 downTo 0) {
                                    val record = records[index]
                                    // Records are marked dead as well as removed, so anything
                                    // still holding a record can tell it is no longer active.
                                    record.dead = true
                                    for (actionIndex in 0 until record.filter.countActions()) {
                                        val action = record.filter.getAction(actionIndex)
                                        val actionRecords = registry.actions[action]
                                        if (actionRecords != null) {
                                            for (recordIndex in actionRecords.size - 1 downTo 0) {
                                                val actionRecord = actionRecords[recordIndex]
                                                if (actionRecord.receiver === receiver) {
                                                    actionRecord.dead = true
                                                    actionRecords.removeAt(recordIndex)
                                                }
                                            }
                                            // Action entries left with no receivers are removed
                                            // from the map rather than kept as empty lists.
                                            if (actionRecords.size <= 0) {
                                                registry.actions.remove(action)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        receiver.isDestroyed = true
                    }
                    // The presenterDecorator link is cleared before the destroyed flags are set.
                    // Any later destroyed check then sees either no decorator or a destroyed one.
                    controller.presenterDecorator = null
                    controller.isDestroyed = true
                    decorator.isDestroyed = true
                    localPresenter.adController = null
                }

                // The expiry is reported through the presenter's own error path with the EXPIRED
                // code.
                localPresenter.handleError(ErrorException(errorCode = ErrorCode.EXPIRED))
                return false
            } else {
                localPresenter.adController!!.display()
            }
        } else {
            if (RtbLog.isLoggable(Log.ERROR)) {
                RtbLog.logLong(Log.ERROR, RtbLog.withTag(localPresenter.logTag, "Can't display ad. Rewarded ad not ready."))
            }
            return false
        }

        // post the event
        mainHandler.post { notifyDidPauseForAd() }

        // True is returned and the pause event posted only when the ad is displayed; an expired ad
        // or one with no controller gives false.
        return true
    }

    /**
     * The pause event is posted from show() on the main handler, so it reaches the delegate after
     * show() has returned.
     */
    private fun notifyDidPauseForAd() {
        // rewardedVideoAdDidResumeAfterAd follows when the ad is closed
        delegate?.rewardedVideoAdDidPauseForAd(
            ad = this@RTBRewardedVideoAd, adNetworkName = "Vexaro"
        )
    }

    /**
     * Receives the events of the DSP adapters.
     */
    private val rewardedVideoInteractionDelegate = object : RTBDSPRewardedVideoDelegate {

        /**
         * Provide adapter information about the click action in the ad.
         * @param ad Adapter reporting the event
         * @param networkName Name of the network that handles this event
         */
        override fun dspAdViewDidRecordClick(ad: RTBDSPRewardedVideoProtocol, networkName: String) {
            if (RtbLog.isLoggable(Log.DEBUG)) {
                RtbLog.logLong(Log.DEBUG, RtbLog.withTag(log, "for DSP adapter with name: $networkName"))
            }

            delegate?.rewardedVideoAdDidRecordClick(
                ad = this@RTBRewardedVideoAd, adNetworkName = networkName
            )
        }

        /**
         * Provide adapter information about the pause of advertising when the ad opens.
         * @param ad Adapter reporting the event
         * @param networkName Name of the network that handles this event
         */
        override fun dspAdViewDidPauseForAd(ad: RTBDSPRewardedVideoProtocol, networkName: String) {
            if (RtbLog.isLoggable(Log.DEBUG)) {
                RtbLog.logLong(Log.DEBUG, RtbLog.withTag(log, "for DSP adapter with name: $networkName"))
            }

            delegate?.rewardedVideoAdDidPauseForAd(
                ad = this@RTBRewardedVideoAd, adNetworkName = networkName
            )
        }

        /**
         * Provide adapter information about the closing.
         * @param ad Adapter reporting the event
         * @param networkName Name of the network that handles this event
         */
        override fun dspAdViewDidResumeAfterAd(ad: RTBDSPRewardedVideoProtocol, networkName: String) {
            if (RtbLog.isLoggable(Log.DEBUG)) {
                RtbLog.logLong(Log.DEBUG, RtbLog.withTag(log, "for DSP adapter with name: $networkName"))
            }

            delegate?.rewardedVideoAdDidResumeAfterAd(
                ad = this@RTBRewardedVideoAd, adNetworkName = networkName
            )
        }

        /**
         * Provide adapter information about the ad failing to load.
         * @param ad Adapter reporting the event
         * @param errorMessage Error message describing the failure
         * @param networkName Name of the network that handles this event
         */
        override fun dspAdViewDidFailToReceiveAd(ad: RTBDSPRewardedVideoProtocol, errorMessage: String, networkName: String) {
            if (RtbLog.isLoggable(Log.DEBUG)) {
                RtbLog.logLong(Log.DEBUG, RtbLog.withTag(log, "error: $errorMessage - for DSP adapter with name: $networkName"))
            }
            currentBid = null

            // inform the delegate ...
            delegate?.rewardedVideoAdDidFailToReceiveAd(
                ad = this@RTBRewardedVideoAd,
                error = errorMessage,
                adNetworkName = networkName
            )
        }

        /**
         * Provide information about adapter loaded ad.
         * @param ad Adapter reporting the event
         * @param networkName Name of the network that handles this event
         */
        override fun dspAdViewDidReceiveAd(ad: RTBDSPRewardedVideoProtocol, networkName: String) {
            // The bid info is built from currentBid as it stands when the adapter reports. If the
            // bid was already cleared, the CPM is 0 and the bidder is an empty string.
            val bidInfo = RTBBidInfo (
                priceCPM = currentBid?.pricingCPM ?: 0f, // bidder price
                bidder = currentBid?.bidder ?: "", // bidder's name
                creativeId = currentBid?.creativeId, // id of the creative
                campaignId = currentBid?.campaignId // id of the campaign
            )

            if (RtbLog.isLoggable(Log.DEBUG)) {
                RtbLog.logLong(Log.DEBUG, RtbLog.withTag(log, "ad loaded for DSP adapter with name: $networkName and bid info: $bidInfo"))
            }

            // set active adapter
            activeAdapter = ad

            // inform the delegate ...
            mainHandler.post {
                notifyAdReceived(bidInfo = bidInfo, networkName = networkName)
            }
        }

        /**
         * Provide adapter information about the adapter's reward for completing the video ad.
         * @param ad Adapter reporting the event
         * @param networkName Name of the network that handles this event
         */
        override fun dspAdViewDidReceiveReward(ad: RTBDSPRewardedVideoProtocol, networkName: String) {
            if (RtbLog.isLoggable(Log.DEBUG)) {
                RtbLog.logLong(Log.DEBUG, RtbLog.withTag(log, "for DSP adapter with name: $networkName"))
            }

            delegate?.rewardedVideoAdDidReceiveReward(
                ad = this@RTBRewardedVideoAd, adNetworkName = networkName
            )
        }

        // The network name comes from the adapter, not the fixed name used for presenter events.
        private fun notifyAdReceived(bidInfo: RTBBidInfo, networkName: String) {
            // tell the delegate the ad has been received
            delegate?.rewardedVideoAdDidReceiveAd(
                ad = this@RTBRewardedVideoAd, bidInfo = bidInfo, adNetworkName = networkName
            )
        }
    }

    companion object {
        private const val TAG = "RTBRewardedVideoAd"
    }
}
