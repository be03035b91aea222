/*
 * Holds the views of one rewarded video shown by VastRewardedActivity. attach builds the texture,
 * countdown and skip views inside the given container and wires the texture to the presenter; it
 * adds an end card when the activity's ad has a content item. finish broadcasts CLOSE and closes
 * the activity. Several fields are not set by this class.
 */
package com.melnoto.sdk.vast2

import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.melnoto.sdk.R
import com.melnoto.sdk.banner.AdPresenter
import com.melnoto.sdk.banner.PlayerState
import com.melnoto.sdk.banner.TextureSurfaceListener
import com.melnoto.sdk.endcard.EndCardView
import com.melnoto.sdk.internal.vast.rewarded.activity.VastRewardedActivity
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.rewarded.TrackingEvent

/**
 * The views of a playing rewarded video: the texture it plays on, the countdown to the close
 * button, the skip button and the end card.
 */
internal class AdSlot(val activity: VastRewardedActivity?) {
    val logTag = LogTag { "AdSlot" }
    var presenter: AdPresenter? = null
    var surface: Surface? = null
    var textureView: TextureView? = null
    var countdownView: CountdownView? = null
    var skipView: ImageView? = null
    var overlay: View? = null
    var placeholder: View? = null
    var imageView: ImageView? = null
    var primaryEndCard: EndCardView? = null
    var secondaryEndCard: EndCardView? = null
    var hiddenView: View? = null
    var frontView: View? = null
    var altFrontView: View? = null
    val observers: StateObservers? = StateObservers()

    /**
     * Puts the video's views into the container, and the end card (when the ad has one) into the
     * activity's end-card layout.
     */
    fun attach(container: View) {
        // The container must be a ViewGroup, or the cast throws.
        val group = container as ViewGroup
        val context = container.context
        val texture = TextureView(context)
        // The surface listener is attached only if presenter is set before attach; setting it
        // later leaves this texture without one.
        presenter?.let { texture.surfaceTextureListener = TextureSurfaceListener(it) }
        textureView = texture
        frontView = texture
        // Children added later draw above earlier ones, so the countdown and skip button sit over
        // the video.
        group.addView(texture, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
        // 40 dp in pixels, used by both corner buttons; at density 2.75 this is 110 px.
        val size = (40 * context.resources.displayMetrics.density).toInt()
        countdownView = CountdownView(context).also {
            it.gravity = Gravity.CENTER
            group.addView(it, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END))
        }
        skipView = ImageView(context).also {
            it.setImageResource(R.mipmap.rtbsdk_skip)
            it.visibility = View.GONE
            // presenter is read at tap time, so a presenter set after attach still receives the
            // skip.
            it.setOnClickListener { presenter?.skip() }
            group.addView(it, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.START))
        }
        val item = activity?.adData?.contentItem
        val endCardLayout = activity?.endCardLayout
        // No end card view is made when the ad has no content item or the activity has no end-card
        // layout.
        if (item != null && endCardLayout != null) {
            primaryEndCard = EndCardView(activity).also {
                it.setEndCardViewListener(ViewCallbackPrimary(this))
                endCardLayout.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            }
        }
    }

    /**
     * Ends the ad: the activity closes.
     */
    fun finish() {
        val activity = activity ?: return
        // CLOSE is broadcast and closeRequested is set before finish() is called.
        activity.rewardedBroadcaster?.send(TrackingEvent.CLOSE)
        activity.closeRequested = true
        activity.finish()
    }

    class StateObservers {
        val listeners = ArrayList<(PlayerState) -> Unit>()

        fun notifyStateChange(state: PlayerState) {
            // Listeners run in the order they were added, on the caller's thread. Adding or
            // removing one inside a callback throws ConcurrentModificationException.
            listeners.forEach { it(state) }
        }
    }
}
