/*
 * Image view that passes each touch to a gesture detector whose listener claims every scroll.
 */
package com.melnoto.sdk.image

import android.annotation.SuppressLint
import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.ImageView

@SuppressLint("ClickableViewAccessibility")
internal class GestureImageView(context: Context?) : ImageView(context!!) {

    @JvmField
    val gestureDetector = GestureDetector(this.context, ScrollConsumingListener())

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When the detector consumes the event, such as a scroll, the action becomes
        // ACTION_CANCEL, so the base view drops its pressed state.
        if (gestureDetector.onTouchEvent(event)) {
            // If the gesture detector detected a gesture, cancel onTouch event
            event.action = MotionEvent.ACTION_CANCEL
        }
        return super.onTouchEvent(event)
    }
}
