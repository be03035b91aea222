/*
 * Shows a banner ad inside a FrameLayout that is always sized from bannerSize in density-scaled
 * pixels. load clears the previous response and starts signal collection with the current DSP
 * adapters and a SignalListener built from this view and the configuration. A bid result handed to
 * adRequestDelegate is either passed to the adapter whose bidder name matches the winner or
 * rendered in the built-in web view. Adapter events come back through bannerDelegate and reach the
 * app's delegate with the adapter's network name. Web-view clicks go through
 * adInteractionDelegate, which arms activityCallbacks so that the next activity resume is reported
 * once.
 */
package com.melnoto.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.melnoto.sdk.interaction.AdInteractionDelegate
import com.melnoto.sdk.protocols.RTBBidderExtraInfo
import com.melnoto.sdk.protocols.RTBDSPBannerDelegate
import com.melnoto.sdk.protocols.RTBDSPBannerProtocol
import com.melnoto.sdk.request.AdStore
import com.melnoto.sdk.request.BidRequestListener
import com.melnoto.sdk.response.RtbResponse
import com.melnoto.sdk.signal.SignalListener
import com.melnoto.sdk.util.Logger
import com.melnoto.sdk.util.SdkInitializer
import com.melnoto.sdk.util.Taggable
import com.melnoto.sdk.web.AdWebView

@SuppressLint("SetJavaScriptEnabled")
class RTBBannerView : FrameLayout {

    /**
     * Reported as the network name for ads shown in the built-in web view and for their click,
     * pause and resume events; adapter-rendered ads report the adapter's own network name instead.
     */
    val vendorName = "Gravite"

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    companion object {

        // Removes every existing child first, so only the newest ad view is ever shown.
        fun attachBannerView(view: RTBBannerView, adView: View) {
            view.removeAllViews()
            view.addView(adView)
        }

        // Does nothing when no delegate is set; otherwise reports the response's CPM under
        // vendorName.
        private fun notifyAdReceived(view: RTBBannerView, adResponse: RtbResponse) {
            val safeDelegate = view.delegate?.let { it } ?: return
            safeDelegate.bannerViewDidReceiveAd(view, adResponse.pricingCpm, view.vendorName)
        }
    }

    private val logTagSupplier = Taggable { "RTBBannerView" }

    private var adResponse: RtbResponse? = null

    private val bidStore = AdStore()

    /**
     * Created once per banner and reused for every web-rendered ad, so a new ad replaces its HTML
     * rather than adding another view.
     */
    private val webView = AdWebView(this.context)

    private val mainHandler = Handler(Looper.getMainLooper())

    private val signalCollector = RTBDSPSignalCollector()

    /**
     * Converts dp to pixels with the system display density: 320x50 at density 2.0 gives 640x100.
     * Existing params are changed in place and relaid out; otherwise new params are assigned
     * through the setLayoutParams override below.
     */
    var bannerSize: RTBBannerSize = RTBBannerSize.banner320x50
        set(value) {
            field = value
            if (this.layoutParams != null) {
                this.layoutParams.width = (value.width * Resources.getSystem().displayMetrics.density).toInt()
                this.layoutParams.height = (value.height * Resources.getSystem().displayMetrics.density).toInt()
                requestLayout()
            } else {
                this.layoutParams = FrameLayout.LayoutParams(
                    (value.width * Resources.getSystem().displayMetrics.density).toInt(),
                    (value.height * Resources.getSystem().displayMetrics.density).toInt()
                )
            }
        }

    /**
     * Whatever params a parent or XML supplies, width and height are overwritten with bannerSize
     * in pixels, so the banner keeps its size. Assigning in the null branch calls this override
     * again, which then takes the non-null branch.
     */
    override fun setLayoutParams(params: ViewGroup.LayoutParams?) {
        super.setLayoutParams(params)
        if (this.layoutParams != null) {
            this.layoutParams.width =
                (bannerSize.width * Resources.getSystem().displayMetrics.density).toInt()
            this.layoutParams.height =
                (bannerSize.height * Resources.getSystem().displayMetrics.density).toInt()
        } else {
            this.layoutParams = FrameLayout.LayoutParams(
                (bannerSize.width * Resources.getSystem().displayMetrics.density).toInt(),
                (bannerSize.height * Resources.getSystem().displayMetrics.density).toInt()
            )
        }
    }

    /**
     * Each adapter in the new list reports its events to bannerDelegate; the adapters are also
     * what load passes to signal collection.
     */
    var dspAdapters: List<RTBDSPBannerProtocol>? = null
        set(value) {
            field = value
            field?.forEach { it.setAdDelegate(bannerDelegate) }
        }

    var delegate: RTBBannerViewDelegate? = null

    /**
     * Registered only after a web-view click. It unregisters itself on the first resume of any
     * activity, so each registration yields a single resume report.
     */
    private val activityCallbacks: Application.ActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {

        private fun notifyResumedAfterAd(view: RTBBannerView) {
            val safeDelegate = view.delegate?.let { it } ?: return
            safeDelegate.bannerViewDidResumeAfterAd(view, view.vendorName)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {}

        // The user came back from the clicked ad: stop listening and report the resume once
        override fun onActivityResumed(activity: Activity) {
            (this@RTBBannerView.context.applicationContext as? Application)?.let { app ->
                app.unregisterActivityLifecycleCallbacks(this)
            }
            // Posted to the main looper so the delegate is called on the UI thread.
            this@RTBBannerView.mainHandler.post {
                notifyResumedAfterAd(this@RTBBannerView)
            }
        }

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}

    }

    private val adInteractionDelegate: AdInteractionDelegate =  object : AdInteractionDelegate {

        // Click is always reported before pause, both under vendorName.
        private fun recordClickAndPause(view: RTBBannerView) {
            view.delegate?.let { it.bannerViewDidRecordClick(view, view.vendorName) }
            view.delegate?.let { it.bannerViewDidPauseForAd(view, view.vendorName) }
        }

        // Unregistering before registering keeps a single registration of activityCallbacks when
        // the ad is clicked repeatedly before the user returns.
        override fun didClick() {
            (this@RTBBannerView.context.applicationContext as? Application)?.let {
                // Registered once however often the ad is clicked, so the next resume of any
                // activity in the app counts as the return from the ad.
                it.unregisterActivityLifecycleCallbacks(this@RTBBannerView.activityCallbacks)
                it.registerActivityLifecycleCallbacks(this@RTBBannerView.activityCallbacks)
            }
            // Posting to the main handler keeps delegate calls on the UI thread whichever thread
            // reports the click.
            this@RTBBannerView.mainHandler.post {
                recordClickAndPause(this@RTBBannerView)
            }

        }

    }

    private val adRequestDelegate: BidRequestListener = object : BidRequestListener {

        private fun notifyFailure(view: RTBBannerView, error: String) {
            val safeDelegate = view.delegate?.let { it } ?: return
            safeDelegate.bannerViewDidFailToReceiveAd(view,  error, view.vendorName)
        }

        // Stores the response so bannerDelegate can later report its CPM. The first adapter whose
        // getBidderName exactly equals the winning bidder gets the creative; with no adapters or
        // no match the ad is rendered in the web view.
        override fun requestDidSuccess(adResponse: RtbResponse) {
            if (Logger.isLoggable(3)) {
                Logger.log(3, Logger.format(logTagSupplier, "Success: $adResponse"))
            }

            this@RTBBannerView.adResponse = adResponse

            val adapter = this@RTBBannerView.dspAdapters?.firstOrNull {
                it.getBidderName() == adResponse.bidder
            }

            if (adapter != null) {

                if (Logger.isLoggable(3)) {
                    Logger.log(3, Logger.format(logTagSupplier, "Will pass the ad to ${adResponse.bidder}"))
                }
                // The winning price is substituted into the auction price macro of the impression URL
                adapter.renderCreative(
                    adResponse.adCreative,
                    RTBBidderExtraInfo(
                        adResponse.clickUrl,
                        adResponse.impressionUrl?.replace(
                            "\${AUCTION_PRICE}",
                            adResponse.pricingCpm.toString()
                        )

                    )
                )
            } else {
                // Fallback when no adapter claims the winning bidder.
                showAdResponse(adResponse)
            }

        }

        // Clearing the response means a later adapter success reports 0.0 rather than an old
        // price.
        override fun requestDidFail(errorMessage: String) {

            if (Logger.isLoggable(3)) {
                Logger.log(3, Logger.format(logTagSupplier, "Failure: $errorMessage"))
            }

            adResponse = null

            this@RTBBannerView.mainHandler.post {
                notifyFailure(this@RTBBannerView, errorMessage)
            }

        }

    }

    private val bannerDelegate = object : RTBDSPBannerDelegate {

        // Unlike the web-view path, these callbacks call the delegate directly, not through
        // mainHandler, so they run on the adapter's calling thread.
        override fun dspAdViewDidReceiveAd(ad: RTBDSPBannerProtocol, networkName: String) {

            val dspAdView = ad.getBannerView()

            // An adapter that reports success but supplies no view is reported to the delegate as
            // a failure under its network name.
            if (dspAdView == null) {

                if (Logger.isLoggable(3)) {
                    Logger.log(3, Logger.format(logTagSupplier, "Failed to get the banner ad view from the DSP adapter with name: $networkName"))
                }

                this@RTBBannerView.delegate?.bannerViewDidFailToReceiveAd(
                    this@RTBBannerView,
                    "Failed to get the ad view!",
                    networkName
                )

                return
            }

            // The view is attached on a later UI pass while the success is reported immediately.
            // CPM falls back to 0.0 when no response is stored, for example after load cleared it.
            this@RTBBannerView.attachViewLater(dspAdView)
            this@RTBBannerView.delegate?.bannerViewDidReceiveAd(
                this@RTBBannerView,
                adResponse?.pricingCpm ?: 0.0F,
                networkName
            )


        }

        // Failures, clicks, pauses and resumes from adapters are logged and forwarded unchanged,
        // with the adapter's network name.
        override fun dspAdViewDidFailToReceiveAd(ad: RTBDSPBannerProtocol, errorMessage: String, networkName: String) {
            if (Logger.isLoggable(3)) {
                Logger.log(3, Logger.format(logTagSupplier, "error: $errorMessage - for DSP adapter with name: $networkName"))
            }

            this@RTBBannerView.delegate?.bannerViewDidFailToReceiveAd(this@RTBBannerView, errorMessage, networkName)

        }

        override fun dspAdViewDidRecordClick(ad: RTBDSPBannerProtocol, networkName: String) {

            if (Logger.isLoggable(3)) {
                Logger.log(3, Logger.format(logTagSupplier, "for DSP adapter with name: $networkName"))
            }

            this@RTBBannerView.delegate?.bannerViewDidRecordClick(this@RTBBannerView, networkName)

        }

        override fun dspAdViewDidPauseForAd(ad: RTBDSPBannerProtocol, networkName: String) {
            if (Logger.isLoggable(3)) {
                Logger.log(3, Logger.format(logTagSupplier, "for DSP adapter with name: $networkName"))
            }

            this@RTBBannerView.delegate?.bannerViewDidPauseForAd(this@RTBBannerView, networkName)

        }

        override fun dspAdViewDidResumeAfterAd(ad: RTBDSPBannerProtocol, networkName: String) {

            if (Logger.isLoggable(3)) {
                Logger.log(3, Logger.format(logTagSupplier, "for DSP adapter with name: $networkName"))
            }

            this@RTBBannerView.delegate?.bannerViewDidResumeAfterAd(this@RTBBannerView, networkName)

        }

    }

    /**
     * Runs after the property initializers declared above it, so webView and adInteractionDelegate
     * already exist here; moving this block above them would pass an uninitialized delegate.
     */
    init {
        SdkInitializer.initialize(this.context.applicationContext)
        webView.setAdInteractionDelegate(adInteractionDelegate)
    }

    /**
     * Any earlier response is dropped before collecting signals; the adapter list is passed as it
     * is now and may be null.
     */
    fun load(configuration: RTBBannerRequestConfiguration) {
        adResponse = null
        signalCollector.collectSignal(dspAdapters, SignalListener(this, configuration))
    }


    /**
     * Loads the given HTML with a price of 0.0 and attaches the web view; no delegate callback is
     * made.
     */
    fun renderTestAd(html: String) {

        this.webView.loadHtml(html, 0.0F)
        this.attachViewLater(webView)
    }

    /**
     * Each ${AUCTION_PRICE} occurrence in the creative is replaced by the CPM's string form, so
     * pricingCpm 1.5 becomes "1.5". Attaching and notifying are both posted, so the delegate hears
     * of the ad after this method returns.
     */
    fun showAdResponse(adResponse: RtbResponse) {

        this.attachViewLater(webView)

        this.webView.loadHtml(
            adResponse.adCreative.replace(
                oldValue = "\${AUCTION_PRICE}",
                newValue = adResponse.pricingCpm.toString()
            ),
            adResponse.pricingCpm
        )

        this@RTBBannerView.mainHandler.post {
            notifyAdReceived(this@RTBBannerView, adResponse)
        }

    }

    /**
     * Queued on this view's message queue, so attachment happens on the UI thread after work
     * already posted.
     */
    fun attachViewLater(view: View) {
        this.post {
            RTBBannerView.attachBannerView(this@RTBBannerView, view)
        }
    }

}
