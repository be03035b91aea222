/*
 * Shows a full-screen ad creative in an AdWebView inside the layout's bannerFrame, set up from the
 * launching Intent's extras. Closing the ad and clicks on it reach the rest of the app only as
 * broadcasts with fixed action strings. While the close button is hidden by its delay, the back
 * key does nothing.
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
import com.melnoto.sdk.view.AdWebView
import com.melnoto.sdk.delegate.AdInteractionDelegate
import com.melnoto.sdk.task.CloseButtonTask
import java.util.Timer

/*
 * RTBFullscreenActivity is responsible for displaying fullscreen advertisement.
 */
class RTBFullscreenActivity : Activity(), AdInteractionDelegate {
    var closeButton: Button? = null
    private var closeButtonTimer: Timer? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.fullscreen_activity)

        val webView = AdWebView(this)
        val creative = intent.getStringExtra("com.melnoto.sdk.Intent_Creative")
        val priceCpm = intent.getFloatExtra("com.melnoto.sdk.Intent_Price_CPM", 0.0f)
        // A missing delay extra reads as 0. That schedules no timer and leaves the close button as
        // the layout defines it.
        val delay = intent.getIntExtra("com.melnoto.sdk.Intent_Close_Button_Delay", 0)

        webView.adInteractionDelegate = this
        if (creative != null) {
            webView.loadCreative(creative, priceCpm)
        }

        findViewById<FrameLayout>(R.id.bannerFrame).addView(
            webView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        closeButton = findViewById(R.id.closeButton)
        if (delay != 0) {
            closeButton?.visibility = View.GONE
            // The delay extra is in seconds, so a value of 5 schedules the task 5000 ms later. The
            // timer is kept so onDestroy can cancel a task that is still pending.
            closeButtonTimer = Timer().apply { schedule(CloseButtonTask(this@RTBFullscreenActivity), delay.toLong() * 1000L) }
        }
    }

    override fun onDestroy() {
        closeButtonTimer?.cancel()
        super.onDestroy()
    }

    public fun closeAd(v: View?) {
        sendBroadcast(Intent("RTB_FULLSCREEN_ACTIVITY_FINISH"))
        finish()
    }

    /**
     * Back closes the ad only while the close button is visible. Otherwise the press is swallowed,
     * because super is not called.
     */
    public override fun onBackPressed() {
        if (closeButton?.visibility == View.VISIBLE) {
            closeAd(null)
        }
    }

    override fun didClick() {
        sendBroadcast(Intent("RTB_FULLSCREEN_ACTIVITY_AD_CLICKED"))
    }
}
