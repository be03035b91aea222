package com.melnoto.sdk.banner

import com.melnoto.sdk.model.ContentItem
import com.melnoto.sdk.model.VastAd
import com.melnoto.sdk.vast.VastAdData

/**
 * Only the ad itself is required; every other field may be null.
 */
class AdData(val ad: VastAd, // The VAST ad
             val adParams: VastAdData?, // Ad parameters
             val markup: String?, // Ad markup
             val settings: ContentItem?, // Content settings
             val tag: String?
) {
    val vastAdData: VastAdData?
        get() = adParams

    val contentItem: ContentItem?
        get() = settings
}
