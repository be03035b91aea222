/*
 * A FrameLayout that hosts the ad and reports its visibility to a StateListener. Setting a
 * listener replays the last known visibility, and detaching from the window reports INVISIBLE.
 * Touch events that the gesture detector consumes are turned into a cancel before FrameLayout
 * handles them.
 */
package com.melnoto.sdk.banner

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.melnoto.sdk.internal.vast.rewarded.activity.VastRewardedActivity

class BannerView(ctx: VastRewardedActivity) : FrameLayout(ctx) {

    var visibilityListener: StateListener? = null
        set(value) {
            // Assigning null is ignored, so the previous listener stays attached.
            value?.let {
                field = it
                it.setPlaybackState(lastVisibility)
            }
        }
    private val gestureDetector: GestureDetector = GestureDetector(context, ScrollGestureListener())
    /**
     * This starts at 0, which is View.VISIBLE, so a listener set before any visibility change is
     * told VISIBLE.
     */
    private var lastVisibility: Int = 0

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        lastVisibility = visibility
        visibilityListener?.setPlaybackState(visibility)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        visibilityListener?.setPlaybackState(View.INVISIBLE)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (gestureDetector.onTouchEvent(event)) {
            // Rewriting the action makes the FrameLayout see a cancel instead of the original
            // gesture.
            event.action = MotionEvent.ACTION_CANCEL
        }
        return super.onTouchEvent(event)
    }

}
