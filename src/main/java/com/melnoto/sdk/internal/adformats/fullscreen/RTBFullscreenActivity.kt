/*
 * Shows a fullscreen MRAID ad whose markup is read in onCreate from the static adMarkup field and
 * placed in the layout's bannerFrame. Two intent extras set the close-button delay and whether the
 * native close button is forced. When a button is needed, it is hidden, handed to the ad view, and
 * a Timer runs CloseButtonTask after the delay. Back press and closeAd both go through dismissAd,
 * which clears the markup, detaches and destroys the ad view, broadcasts a finish action and
 * finishes the activity, while onDestroy cancels any timer still pending.
 */
package com.melnoto.sdk.internal.adformats.fullscreen

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import com.melnoto.sdk.R
import com.melnoto.sdk.fullscreen.AdClickListener
import com.melnoto.sdk.fullscreen.AdEventListener
import com.melnoto.sdk.fullscreen.CloseButtonTask
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.mraid.FullscreenMraidView
import java.util.Timer

class RTBFullscreenActivity : Activity() {

    val tagSupplier = LogTag { "RTBFullscreenActivity" }
    var closeButtonDelay: Int = 0
    var forceNativeCloseButton: Boolean = false
    var closeButton: Button? = null
    /**
     * Kept as a field so onDestroy can cancel a CloseButtonTask that has not run yet.
     */
    private var closeButtonTimer: Timer? = null
    var adView: FullscreenMraidView? = null
    val viewListener: AdEventListener
    val clickListener: AdClickListener

    /**
     * Both listeners are built with this activity during construction, so they already exist when
     * onCreate passes them to the ad view.
     */
    init {
        viewListener = AdEventListener(this)
        clickListener = AdClickListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.rtbsdk_fullscreen_activity)

        /* get delay before close button shows in seconds */
        // The delay is in seconds; the default of 0 means no native close button is ever shown.
        closeButtonDelay = intent.getIntExtra("Close_button_delay", 0)
        forceNativeCloseButton = intent.getBooleanExtra("Force_native_close_button", false)

        // The markup comes from the companion field rather than the intent; dismissAd clears it,
        // so each launch shows whatever was stored since the last dismissal.
        val adContent = adMarkup
        val adView = FullscreenMraidView(this,
            adContent,
            arrayListOf("inlineVideo"),
            viewListener,
            clickListener)

        this.adView = adView
        val group = findViewById<FrameLayout>(R.id.bannerFrame)
        val lp = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        group.addView(adView, lp)

        val adViewController = this.adView
        // isBtnRequired is false when there is no ad view or the ad handles its own close.
        val hasCloseBtnSettings = closeButtonDelay != 0
        val isBtnRequired: Boolean = (adViewController != null) && !adViewController.useCustomClose

        /*
        * if closeButtonDelay == 0 native button does not appear at all
        * if closeButtonDelay > 0 the native button appears unless the ad uses a custom close and the native button is not forced
        */
        if (hasCloseBtnSettings && (isBtnRequired || forceNativeCloseButton)) {
            closeButton = findViewById(R.id.closeButton)
            val button = closeButton
            if (button != null) {
                // The button is hidden here so it stays out of view until the scheduled task runs.
                button.visibility = View.GONE
            }
            if (button != null && adViewController != null) {
                adViewController.setCloseButton(button)
            }
            val timer = Timer()
            closeButtonTimer = timer
            // The seconds are converted to milliseconds as a Long, for example a delay of 3
            // schedules the task after 3000 ms.
            timer.schedule(CloseButtonTask(this), closeButtonDelay * 1000L)
        }
    }

    override fun onDestroy() {
        // Cancelling here stops a pending CloseButtonTask from running after the activity is gone.
        closeButtonTimer?.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        dismissAd()
    }

    @Suppress("UNUSED_PARAMETER")
    fun closeAd(v: View?) {
        dismissAd()
    }

    fun dismissAd() {
        // Clearing the static markup keeps a later launch from showing this ad again.
        adMarkup = ""
        if (adView != null) {
            // The view is removed from its parent before destroy, so the container no longer holds
            // a destroyed view.
            val adParent = adView?.parent as ViewGroup
            adParent.removeView(adView)
            adView?.destroy()
        }
        adView = null

        val intent = Intent()
        // The broadcast goes out before finish, so receivers learn that the fullscreen ad closed.
        intent.action = "MRAID_FULLSCREEN_ACTIVITY_FINISH"
        sendBroadcast(intent)
        finish()
    }

    companion object {
        /**
         * JvmStatic exposes the markup as static accessors to Java callers.
         */
        @JvmStatic
        var adMarkup: String = ""
    }
}
