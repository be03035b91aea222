package com.melnoto.sdk.s0

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.melnoto.sdk.activity.AdContext
import com.melnoto.sdk.helpers.AsyncExecutor
import com.melnoto.sdk.helpers.BitmapDownloader
import com.melnoto.sdk.helpers.TrackingFirer
import com.melnoto.sdk.model.ContentInfoConfig

/**
 * The content-info ("About this ad") icon of a VAST ad: its image, and on tap its text, then its
 * click-through with the click trackers.
 */
internal class ContentInfoView(context: Context) : LinearLayout(context) {
    /**
     * Passed to every click tracker fired by openInfo; may stay null.
     */
    var adContext: AdContext? = null

    private val iconView = ImageView(context)
    private val textView = TextView(context)
    private var iconClickUrl: String? = null
    private var iconClickTrackers: List<String> = emptyList()

    init {
        // The default icon is 20dp square, e.g. 40px at density 2.0; toInt drops any fraction.
        val size = (20 * resources.displayMetrics.density).toInt()
        addView(iconView, LayoutParams(size, size))
        // Hidden until the first expandInfo call.
        textView.visibility = View.GONE
        addView(textView)
    }

    fun setIconId(id: Int) {
        iconView.id = id
    }

    fun setIconUrl(url: String?) {
        if (url.isNullOrEmpty()) return
        // The download runs off the main thread; post hands the bitmap back to the UI thread, the
        // only one allowed to touch the view.
        AsyncExecutor.executor.execute {
            val bitmap = BitmapDownloader.downloadBitmap(url)
            post { iconView.setImageBitmap(bitmap) }
        }
    }

    fun setIconClickUrl(url: String?) {
        iconClickUrl = url
    }

    fun setIconClickTrackers(trackers: List<String>) {
        iconClickTrackers = trackers
    }

    fun setContextText(text: String) {
        textView.text = text
    }

    fun setDpDimensions(config: ContentInfoConfig) {
        val density = resources.displayMetrics.density
        // Replaces the 20dp default, e.g. 24x16dp at density 3.0 gives 72x48px.
        iconView.layoutParams = LayoutParams((config.widthDp * density).toInt(), (config.heightDp * density).toInt())
    }

    /**
     * Fires the click trackers and opens the click-through, when there is one.
     */
    fun openInfo() {
        // Without a click-through no tracker fires and nothing opens.
        val url = iconClickUrl ?: return
        for (tracker in iconClickTrackers) {
            TrackingFirer.sendTrackingUrl(adContext, tracker, true)
        }
        // NEW_TASK lets startActivity work when the view's context is not an Activity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * The first tap shows the text; the next one opens the info.
     */
    fun expandInfo() {
        if (textView.visibility == View.VISIBLE) {
            openInfo()
        } else {
            textView.visibility = View.VISIBLE
        }
    }
}
