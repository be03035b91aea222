/*
 * Holds a VAST document with enabled, mute-on-start and verification flags, and builds the
 * ad-information overlay shown with it. createLayout prefers a custom ContentInfoView made from a
 * ContentInfoConfig and falls back to a default one. It then wraps the chosen view in a
 * wrap-content FrameLayout pinned to the bottom-right corner. Both info views get click listeners
 * with the EXPAND action, so clicks reach expandInfo through the dispatchers.
 */
package com.melnoto.sdk.model

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.melnoto.sdk.R
import com.melnoto.sdk.s0.ContentInfoView
import com.melnoto.sdk.activity.AdContext
import java.io.Serializable

/**
 * Only vast is set at construction; the flags start false.
 */
class VastAd(val vast: String) : Serializable {
    var isEnabled: Boolean = false
    var muteOnStart: Boolean = false

    /**
     * Set when the VAST carries verification (Open Measurement) resources.
     */
    var hasVerification: Boolean = false


    companion object {
        /**
         * Casts the clicked view to ContentInfoView, so it may only be attached to such views;
         * OPEN opens the info and any other action expands it.
         */
        private fun onInfoClick(action: ContentInfoAction, view: View) {
            if (action === ContentInfoAction.OPEN) {
                (view as ContentInfoView).openInfo()
            } else {
                (view as ContentInfoView).expandInfo()
            }
        }

        /**
         * Same dispatch as onInfoClick; it serves as the listener of the custom info view.
         */
        private fun onInfoTap(action: ContentInfoAction, view: View) {
            if (action === ContentInfoAction.OPEN) {
                (view as ContentInfoView).openInfo()
            } else {
                (view as ContentInfoView).expandInfo()
            }
        }

        /**
         * context supplies the views and the accessibility label, while adContext is only handed
         * to the info view. The content description is the localized icon label followed by " -
         * bottom right".
         */
        fun createLayout(
            context: AdContext,
            contentInfoConfig: ContentInfoConfig?,
            adContext: AdContext?
        ): FrameLayout {
            var infoView = createCustomInfoView(context, contentInfoConfig, adContext)
            if (infoView == null) {
                infoView = createDefaultInfoView(context, adContext)
            }

            val layout = FrameLayout(context)
            val layoutLp =
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutLp.gravity = Gravity.BOTTOM or Gravity.RIGHT
            layout.contentDescription =
                "${context.getString(R.string.rtbsdk_content_info_icon)} - bottom right"
            layout.layoutParams = layoutLp
            layout.addView(infoView)
            return layout
        }

        /**
         * Used when no usable config exists: no click URL and the fixed text About this ad.
         */
        private fun createDefaultInfoView(context: AdContext, adContext: AdContext?): ContentInfoView {
            val action = ContentInfoAction.EXPAND
            val infoView = ContentInfoView(context)
            infoView.setIconClickUrl(null)
            infoView.setContextText("About this ad")
            infoView.adContext = adContext
            infoView.setOnClickListener { v -> onInfoClick(action, v) }
            return infoView
        }

        private fun createCustomInfoView(
            context: AdContext,
            contentInfoConfig: ContentInfoConfig?,
            adContext: AdContext?
        ): ContentInfoView? {
            // A missing config or an empty iconUrl returns null, which makes createLayout use the
            // default view.
            if (contentInfoConfig == null || TextUtils.isEmpty(contentInfoConfig.iconUrl)) {
                return null
            }

            val infoView = ContentInfoView(context)
            infoView.setIconId(R.id.rtbsdk_ic_context_icon_custom)
            infoView.setIconUrl(contentInfoConfig.iconUrl)

            infoView.setIconClickUrl(contentInfoConfig.iconClickUrl)
            infoView.setIconClickTrackers(contentInfoConfig.clickTrackers)

            val text = ""
            if (TextUtils.isEmpty(text)) {
                infoView.setContextText("About this ad")
            } else {
                infoView.setContextText(text)
            }

            // -1 marks an unset size and both must be set, so a width of 24 with a height of -1
            // leaves setDpDimensions uncalled.
            if (contentInfoConfig.widthDp != -1 && contentInfoConfig.heightDp != -1) {
                infoView.setDpDimensions(contentInfoConfig)
            }

            val action = ContentInfoAction.EXPAND
            infoView.adContext = adContext
            infoView.setOnClickListener { v -> onInfoTap(action, v) }
            return infoView
        }

    }
}
