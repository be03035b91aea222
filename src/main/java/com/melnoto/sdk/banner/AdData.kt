/*
 * Bundles a VAST ad with its optional parsed data, video file path, end card content and end card
 * path.
 */
package com.melnoto.sdk.banner

import com.melnoto.sdk.model.ContentItem
import com.melnoto.sdk.model.VastAd
import com.melnoto.sdk.vast.VastAdData

class AdData(val ad: VastAd, // The VAST ad
             val vastAdData: VastAdData?,
             val videoFilePath: String?,
             val contentItem: ContentItem?, // The end card
             val endCardFilePath: String?
)
