package com.melnoto.sdk.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.melnoto.sdk.R
import com.melnoto.sdk.mraid.AdViewController
import com.melnoto.sdk.mraid.DisplayUtils

/**
 * Makes the MRAID close region: a square in the top end corner of the controller that closes the
 * ad. When the creative draws its own close control (useCustomClose) the region is invisible but
 * still closes.
 */
object CloseViewFactory {
    fun create(context: Context, controller: AdViewController): View {
        // CLOSE_REGION_DP in pixels for this display; toInt drops any fraction.
        val size = DisplayUtils.dpToPx(AdViewController.CLOSE_REGION_DP, context).toInt()
        return Button(context).apply {
            setText(R.string.rtbsdk_close)
            layoutParams = FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END)
            // Alpha 0 hides the button but, unlike INVISIBLE or GONE, keeps it taking clicks.
            alpha = if (controller.useCustomClose) 0f else 1f
            setOnClickListener { controller.close() }
        }
    }
}
