package com.melnoto.sdk.activity

import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import com.melnoto.sdk.banner.AdController
import com.melnoto.sdk.banner.AdData
import com.melnoto.sdk.image.CloseButtonLayout
import com.melnoto.sdk.image.CloseListener
import com.melnoto.sdk.fullscreen.ActivityHolder
import com.melnoto.sdk.internal.vast.core.vpaid.models.vast.Icon
import com.melnoto.sdk.internal.vast.rewarded.activity.VastRewardedActivity
import com.melnoto.sdk.model.ContentInfoConfig
import com.melnoto.sdk.model.VastAd
import com.melnoto.sdk.rewarded.RewardedBroadcaster
import com.melnoto.sdk.u.HorizontalPosition
import com.melnoto.sdk.u.VerticalPosition

/**
 * The base of the activity that shows a rewarded VAST ad: it takes the current ad, lays out the
 * video, end-card and close-button layers, and sends the ad's events with the broadcast id it was
 * started with.
 */
open class AdContext : Activity() {
    internal var rewardedBroadcaster: RewardedBroadcaster? = null
    internal var adController: AdController? = null
    var vastAd: VastAd? = null
    var adData: AdData? = null
    var contentView: FrameLayout? = null
    var endCardLayout: FrameLayout? = null
    internal var closeButtonLayout: CloseButtonLayout? = null
    var closeListener: CloseListener? = null
    var closeRequested = false
    var fullscreenRequested = false

    /**
     * Set when the close button has appeared; the ad may then be closed, also with back.
     */
    var closeEnabled = false

    /**
     * A rewarded ad closes only once closing is enabled.
     */
    val rewarded = true

    /**
     * False here; a subclass that shows an end card overrides it.
     */
    open val hasEndCard: Boolean
        get() = false

    internal val broadcaster: RewardedBroadcaster?
        get() = rewardedBroadcaster

    /**
     * Another name for closeRequested; reading or setting one changes the other.
     */
    var finishing: Boolean
        get() = closeRequested
        set(value) {
            closeRequested = value
        }

    val canClose: Boolean
        get() = closeEnabled

    val canDismiss: Boolean
        get() = closeEnabled

    override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature has to be requested before the content view is set, so this step comes
        // first. fullscreenRequested must be set before onCreate to have an effect.
        if (fullscreenRequested) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        super.onCreate(savedInstanceState)
        // Read once, at creation; if it is null, vastAd is null too.
        adData = currentAdData
        vastAd = adData?.ad
        // When the extra is missing, the broadcast id is -1.
        rewardedBroadcaster = RewardedBroadcaster(this, intent.getLongExtra(BROADCAST_ID, -1L))
        // Layers stack in the order they are added: video at the bottom, end card above it, close
        // button on top.
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)
        contentView = FrameLayout(this).also {
            // Hidden until playback starts; AdViewListener.onPlaybackStarted shows it.
            it.visibility = View.INVISIBLE
            root.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        endCardLayout = FrameLayout(this).also {
            it.visibility = View.INVISIBLE
            root.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        closeButtonLayout = CloseButtonLayout(this).also { root.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
        closeListener = ActivityHolder(this)
        setContentView(root)
    }

    /**
     * Shows the VAST Icon (the content-info icon) over the video.
     */
    fun setIcon(icon: Icon) {
        // An xPosition other than "left" gives RIGHT, and a yPosition other than "top" gives
        // BOTTOM. The same holds for null.
        val config = ContentInfoConfig(
            icon.staticResource,
            icon.clickThrough,
            icon.width,
            icon.height,
            if (icon.xPosition == "left") HorizontalPosition.LEFT else HorizontalPosition.RIGHT,
            if (icon.yPosition == "top") VerticalPosition.TOP else VerticalPosition.BOTTOM,
            icon.viewTrackers,
            icon.clickTrackers
        )
        // Nothing is added while contentView is null, that is before onCreate.
        contentView?.addView(VastAd.createLayout(this, config, this))
    }

    companion object {
        /**
         * Intent extra key under which the broadcast id is passed.
         */
        const val BROADCAST_ID = "rtbsdk_rewarded_broadcastId"

        /**
         * The ad to show next, set by RTBRewardedVideoAd.show.
         */
        var currentAdData: AdData? = null

        /**
         * The intent targets VastRewardedActivity, not this base class.
         */
        fun intentFor(context: Context): Intent = Intent(context, VastRewardedActivity::class.java)
    }
}
