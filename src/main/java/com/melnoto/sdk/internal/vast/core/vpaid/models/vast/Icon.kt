/*
 * Holds one VAST Icon element; the Tag and Attribute annotations name the XML element, attribute
 * or child that each field corresponds to.
 */
package com.melnoto.sdk.internal.vast.core.vpaid.models.vast

import com.melnoto.sdk.internal.vast.core.vpaid.xml.Attribute
import com.melnoto.sdk.internal.vast.core.vpaid.xml.Tag
import java.io.Serializable

/**
 * A VAST <Icon> (the content-info icon) with its image, click-through and trackers.
 */
@Tag("Icon")
class Icon : Serializable {
    @Attribute("program") var program: String? = null
    /**
     * Width and height start at -1 rather than 0 until a value is set.
     */
    @Attribute("width") var width: Int = -1
    @Attribute("height") var height: Int = -1
    @Attribute("xPosition") var xPosition: String? = null
    @Attribute("yPosition") var yPosition: String? = null
    @Tag("StaticResource") var staticResource: String? = null
    @Tag("IconClickThrough") var clickThrough: String? = null
    /**
     * The tracker lists start empty and are never null.
     */
    @Tag("IconClickTracking") val clickTrackers: ArrayList<String> = ArrayList()
    @Tag("IconViewTracking") val viewTrackers: ArrayList<String> = ArrayList()
}
