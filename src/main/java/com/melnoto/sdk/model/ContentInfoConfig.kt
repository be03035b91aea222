/*
 * Read-only settings for an info icon: image and click URLs, dp size, screen position, and view
 * and click tracker URLs.
 */
package com.melnoto.sdk.model

import com.melnoto.sdk.u.HorizontalPosition
import com.melnoto.sdk.u.VerticalPosition

class ContentInfoConfig(
    val iconUrl: String?,
    val iconClickUrl: String?,
    val widthDp: Int,
    val heightDp: Int,
    val positionX: HorizontalPosition,
    val positionY: VerticalPosition,
    val viewTrackers: ArrayList<String>,
    val clickTrackers: ArrayList<String>
)
