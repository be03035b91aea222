/*
 * Shows an ad end card as an overlay: a static image, or content loaded into an InlineMraidView
 * placed inside a child container, with skip and close buttons shown after a delay. showEndCard
 * clears any earlier content and picks a path by content type. For IFRAME_RESOURCE, an HTTP fetch
 * must succeed before the same video path runs. Callbacks from the MRAID view and its playback go
 * to the EndCardListener, always with the current muted flag. scheduleSkipButton and
 * scheduleCloseButton each start a CountdownTimer of skipOffset seconds at most once, until their
 * flags are reset.
 */
package com.melnoto.sdk.endcard

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import com.melnoto.sdk.R
import com.melnoto.sdk.banner.CloseButtonListener
import com.melnoto.sdk.callback.HttpRequester
import com.melnoto.sdk.config.SkipOffsetConfig
import com.melnoto.sdk.factory.ButtonFactory
import com.melnoto.sdk.image.GestureImageView
import com.melnoto.sdk.model.ContentItem
import com.melnoto.sdk.model.ContentType
import com.melnoto.sdk.mraid.DisplayUtils
import com.melnoto.sdk.mraid.InlineMraidView
import com.melnoto.sdk.timer.CountdownTimer
import com.melnoto.sdk.tracking.PreDrawListener
import java.util.concurrent.TimeUnit

/**
 * Starts hidden and transparent. showEndCard makes it visible with a black background.
 */
class EndCardView(context: Context?) : FrameLayout(context!!) {
    private var staticImage: GestureImageView? = null

    internal var iframeContainer: FrameLayout? = null

    internal var videoView: InlineMraidView? = null

    private var skipButton: ImageView? = null

    private var closeButton: Button? = null

    internal var skipDelayTimer: CountdownTimer? = null

    internal var closeDelayTimer: CountdownTimer? = null

    internal var listener: EndCardListener? = null

    private var closeScheduled = false

    private var skipScheduled = false

    private var gestureDetector: GestureDetector? = null

    /**
     * The delay for both button timers, also passed to the video view. It defaults to 4 seconds.
     */
    private var skipOffset = SkipOffsetConfig(4)
    /**
     * Reset to false by every showEndCard and changed only by playback onStarted. Every listener
     * call forwards this value.
     */
    private var muted: Boolean? = false

    internal val isMuted: Boolean?
        get() = muted

    internal var imageView: ImageView?
        get() = staticImage
        set(value) {
            // The cast means any assigned view must be a GestureImageView or null; another
            // ImageView type throws ClassCastException.
            staticImage = value as GestureImageView?
        }

    /**
     * Setting this back to false lets scheduleSkipButton start a new timer.
     */
    internal var isSkipScheduled: Boolean
        get() = skipScheduled
        set(value) {
            skipScheduled = value
        }

    /**
     * Setting this back to false lets scheduleCloseButton start a new timer.
     */
    internal var isCloseScheduled: Boolean
        get() = closeScheduled
        set(value) {
            closeScheduled = value
        }

    init {
        if (!hasContext()) {
            listener?.onFailed(muted)
        } else {
            visibility = GONE
            setBackgroundColor(Color.TRANSPARENT)
            try {
                // Used by onTouchEvent. If construction throws, this stays null and touches go
                // straight to the default handling.
                gestureDetector =
                    GestureDetector(this.context, ScrollIgnoringGestureListener())
            } catch (_: Exception) {
            }
        }
        addButtons()
    }

    private fun addButtons() {
        if (!hasContext()) {
            listener?.onFailed(muted)
            return
        }
        // The skip button is a 30dp square at the top-start corner, inset 8dp from the top and
        // start edges. Like the close button, it stays GONE until its timer ends.
        val size = DisplayUtils.dpToPx(30f, context).toInt()
        val skipParams = LayoutParams(size, size)
        skipParams.gravity = Gravity.START

        val margin = DisplayUtils.dpToPx(8f, context).toInt()
        skipParams.setMargins(margin, margin, 0, 0)

        skipButton = ImageView(context)
        skipButton?.let {
            it.id = R.id.rtbsdk_end_card_skip_view
            it.layoutParams = skipParams
            it.setImageResource(R.mipmap.rtbsdk_skip)
            it.visibility = GONE
            it.setOnClickListener {
                listener?.onSkip()
            }
        }

        closeButton = ButtonFactory.create(context)
        closeButton?.setOnClickListener {
            listener?.onClose(muted)
        }

        // The close button is a 50dp square at the top-end corner.
        val closeLP = LayoutParams(
            DisplayUtils.dpToPx(50f, context).toInt(),
            DisplayUtils.dpToPx(50f, context).toInt()
        )
        closeLP.gravity = Gravity.TOP or Gravity.END
        closeButton?.let {
            it.id = R.id.rtbsdk_button_fullscreen_close
            it.visibility = GONE
        }

        // The buttons are added before any content, so content added later draws over them. The
        // show helpers call bringToFront to counter this.
        addView(skipButton)
        addView(closeButton, closeLP)
    }

    private fun hasContext(): Boolean {
        return context != null
    }

    /**
     * Sets the skip offset configuration for interactive skip button & close button timing
     * @param skipOffset SkipOffsetConfig with delay in seconds before skip and close buttons show
     */
    fun setSkipOffset(skipOffset: SkipOffsetConfig) {
        this.skipOffset = skipOffset
    }

    /**
     * Handle input and response events
     *
     * @param l The listener that listens for EndCard events.
     */
    fun setEndCardViewListener(l: EndCardListener?) {
        listener = l
    }

    /**
     * Turns MRAID callbacks into end card events. A result is reported as collapse, ready also
     * counts as started, any warning counts as failure and any event counts as expand.
     */
    private val videoListener: EndCardViewCallback = object : EndCardViewCallback {
        override fun onResult(success: Boolean) {
            listener?.onCollapsed(success)

            // A successful result also closes the card, reporting the muted state.
            if (success) {
                listener?.onClose(muted)
            }
        }

        override fun onReady(width: Int, height: Int) {
            listener?.onReady(muted)
            listener?.onStarted(muted)
        }

        override fun onWarning(message: String?) {
            listener?.onFailed(muted)
        }

        override fun onEvent(message: String?) {
            listener?.onExpanded(muted)
        }
    }

    /**
     * Passes playback progress through. onStarted stores the reported mute state first, so later
     * events carry it.
     */
    private val playbackListener: AdPlaybackListener = object : AdPlaybackListener {
        override fun onComplete() {
            listener?.onComplete()
        }

        override fun onSkip() {
            listener?.onSkip()
        }

        override fun onStarted(muted: Boolean) {
            this@EndCardView.muted = muted
            listener?.onStarted(muted)
        }

        override fun onFirstQuartile() {
            listener?.onFirstQuartile()
        }

        override fun onMidpoint() {
            listener?.onMidpoint()
        }

        override fun onThirdQuartile() {
            listener?.onThirdQuartile()
        }
    }

    /**
     * Possible outcomes: STATIC_RESOURCE shows an image. Any other type with non-empty content
     * gets a container, then either an iframe fetch or a direct load. Any other type with empty
     * content leaves only the visible black view. hitStatEvent is used only on the image path.
     */
    fun showEndCard(contentItem: ContentItem, hitStatEvent: String) {

        // Removes the previous image and container, so calling this again replaces the content
        // rather than stacking it.
        staticImage?.let {
            removeView(it)
            staticImage = null
        }

        iframeContainer?.let {
            removeView(it)
            iframeContainer = null
        }

        visibility = VISIBLE
        muted = false
        setBackgroundColor(Color.BLACK)

        if (iframeContainer != null) {
            removeView(iframeContainer)
            iframeContainer = null
        }

        if (staticImage != null) {
            removeView(staticImage)
            staticImage?.setImageDrawable(null)
            staticImage = null
        }
        // onReady and onStarted are reported as soon as the image view is attached. Nothing here
        // waits for a drawable to be set.
        if (contentItem.type == ContentType.STATIC_RESOURCE) {
            this.staticImage = createStaticImage()
            if (staticImage == null) {
                listener?.onFailed(muted)
                return
            }
            addView(this.staticImage)
            staticImage?.let {
                it.visibility = VISIBLE
                // The PreDrawListener gets hitStatEvent together with the image, tying that event
                // to the image being drawn.
                it.viewTreeObserver.addOnPreDrawListener(PreDrawListener(it, hitStatEvent))
            }
            listener?.let {
                it.onReady(muted)
                it.onStarted(muted)
            }
        } else if (!TextUtils.isEmpty(contentItem.content)) {

            // The container starts hidden and transparent and is shown only after it is added.
            val frameLayout = if (!hasContext()) {
                null
            } else {
                val frameLayout = FrameLayout(context)
                frameLayout.visibility = GONE
                frameLayout.setBackgroundColor(Color.TRANSPARENT)
                frameLayout
            }

            this.iframeContainer = frameLayout
            iframeContainer?.let { container ->
                addView(container)
                container.visibility = VISIBLE
            } ?: run {
                listener?.onFailed(muted)
                return
            }

            // For an iframe, the content is fetched as a URL. On success, that same content
            // string, not the response body, is passed to loadVideo.
            if (contentItem.type == ContentType.IFRAME_RESOURCE) {
                if (!hasContext()) {
                    listener?.onFailed(muted)
                }
                HttpRequester.fetch(
                    context, contentItem.content, null, true, false,
                    IframeLoadListener(this, contentItem)
                )
            } else {
                loadVideo(contentItem.content)
            }
        }
    }

    @Synchronized
    fun scheduleSkipButton() {
        // Guarded by the flag, so repeated calls start only one timer. The method is synchronized
        // with the other scheduling methods on this view.
        if (skipScheduled) {
            return
        }
        // While the skip countdown runs, the close button is kept INVISIBLE, so it still takes up
        // its layout space.
        closeButton?.visibility = INVISIBLE

        // The delay callback shows the skip button, and ShowSkipButtonTask also shows it before
        // running this, so both paths end with the button visible even when the delay is skipped.
        runAfterSkipDelay(Runnable {
            showSkipButton(this)
        })

        skipScheduled = true
    }

    @Synchronized
    fun scheduleCloseButton(callback: CloseButtonListener) {
        if (closeScheduled) {
            return
        }

        // The reverse of scheduleSkipButton: while the close countdown runs, the skip button is
        // hidden.
        skipButton?.visibility = INVISIBLE
        // ShowCloseButtonTask shows the close button with an empty listener first, then this
        // callback shows it again and calls the caller's listener, so the caller's onClick fires
        // once the delay ends.
        runAfterCloseDelay(Runnable {
            showCloseButton(this, callback)
        })
        closeScheduled = true
    }

    @Synchronized
    private fun runAfterSkipDelay(callback: Runnable?) {
        // Seconds become milliseconds, so 4 gives 4000 ms and 0 starts a timer with no delay. A
        // negative offset runs the callback right away on the calling thread, with no timer.
        val skipOffsetSeconds = skipOffset.seconds
        if (skipOffsetSeconds >= 0) {
            skipDelayTimer = CountdownTimer(
                TimeUnit.SECONDS.toMillis(skipOffsetSeconds.toLong()),
                ShowSkipButtonTask(callback, this),
                60000L
            )
            skipDelayTimer?.start()
        } else {
            callback!!.run()
        }
    }

    @Synchronized
    private fun runAfterCloseDelay(callback: Runnable?) {
        // Same timing rule as runAfterSkipDelay, but the timer is stored separately so the two
        // countdowns are independent.
        val skipOffsetSeconds = skipOffset.seconds
        if (skipOffsetSeconds >= 0) {
            closeDelayTimer = CountdownTimer(
                TimeUnit.SECONDS.toMillis(skipOffsetSeconds.toLong()),
                ShowCloseButtonTask(callback, this),
                60000L
            )
            closeDelayTimer?.start()
        } else {
            callback!!.run()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When the detector reports a gesture as handled, the event is rewritten to ACTION_CANCEL
        // before FrameLayout's default handling sees it.
        gestureDetector?.let {
            // A gesture consumed by the detector is cancelled for the default handling
            if (it.onTouchEvent(event)) {
                event.action = MotionEvent.ACTION_CANCEL
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Returns null without a context, which makes showEndCard report onFailed. The image fills the
     * view and is scaled to fit. A tap reports onClick with a null argument.
     */
    private fun createStaticImage(): GestureImageView? {
        if (!hasContext()) {
            return null
        }
        val iv =
            GestureImageView(context)
        iv.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        iv.scaleType = ImageView.ScaleType.FIT_CENTER
        iv.visibility = GONE
        iv.setOnClickListener {
            listener?.onClick(null, muted)
        }
        return iv
    }

    private fun loadVideo(source: String) {
        if (!hasContext()) {
            listener!!.onFailed(muted)
            return
        }

        // The view is built with an empty first string argument, a "inlineVideo" entry, and both
        // listeners of this class.
        videoView = InlineMraidView(
            context,
            "",
            source,
            false,
            arrayListOf("inlineVideo"),
            videoListener,
            playbackListener
        )
        // The same skip offset is handed to the video view, and custom close is turned on.
        videoView?.setSkipOffset(skipOffset.seconds)
        videoView?.setUseCustomClose(true)
        // The video view is full width, wraps its content height and is centred vertically in the
        // container.
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER_VERTICAL
        videoView?.layoutParams = params

        // onReady and onStarted are reported as soon as the video view is attached, before any
        // MRAID callback. Without a container, onFailed is reported instead.
        iframeContainer?.let {
            it.addView(videoView)
            listener?.onReady(muted)
            listener?.onStarted(muted)
        } ?: return run {
            listener?.onFailed(muted)
        }
    }

    /**
     * Fetch callbacks post their work to the view's message queue. The body and status code are
     * ignored. Success loads content only if a container still exists at that point.
     */
    internal inner class IframeLoadListener(
        private val view: EndCardView,
        private val contentItem: ContentItem
    ) : FetchListener {
        override fun onSuccess(body: String?, statusCode: Int) {
            view.post {
                view.iframeContainer?.let {
                    view.loadVideo(contentItem.content)
                }
            }
        }

        override fun onFailed(msg: String?, statusCode: Int) {
            view.post {
                // muted here is the outer view's field, read when the posted block runs.
                view.listener?.onFailed(muted)
            }
        }
    }

    /**
     * Run by the skip timer when it ends. isValid always accepts the view. The button is shown
     * here and again by the scheduled callback.
     */
    private class ShowSkipButtonTask(
        private val task: Runnable?,
        view: EndCardView
    ) :
        WeakReferenceTask<EndCardView>(view) {

        override fun isValid(view: EndCardView): Boolean {
            return true
        }

        override fun run(view: EndCardView) {
            showSkipButton(view)
            task?.run()
        }
    }

    private class ShowCloseButtonTask(
        private val task: Runnable?,
        view: EndCardView
    ) :
        WeakReferenceTask<EndCardView>(view) {

        override fun isValid(view: EndCardView): Boolean {
            return true
        }

        /**
         * Shows the button with a no-op listener, then runs the scheduled Runnable. That Runnable
         * shows it again and calls the caller's CloseButtonListener.
         */
        override fun run(view: EndCardView) {
            showCloseButton(view, object : CloseButtonListener {
                override fun onClick() {
                }
            })
            task?.run()
        }
    }

    companion object {
        /**
         * bringToFront puts the button above any content added after it.
         */
        private fun showSkipButton(view: EndCardView) {
            view.skipButton?.visibility = VISIBLE
            view.skipButton?.bringToFront()
        }

        /**
         * Makes the button visible before the callback runs, so the caller sees it already shown.
         */
        private fun showCloseButton(view: EndCardView, callback: CloseButtonListener) {
            view.closeButton?.visibility = VISIBLE
            view.closeButton?.bringToFront()
            callback.onClick()
        }
    }

}
