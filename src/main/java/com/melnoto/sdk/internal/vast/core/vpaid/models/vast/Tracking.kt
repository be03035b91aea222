package com.melnoto.sdk.internal.vast.core.vpaid.models.vast

import com.melnoto.sdk.internal.vast.core.vpaid.xml.Attribute
import com.melnoto.sdk.internal.vast.core.vpaid.xml.Tag
import com.melnoto.sdk.internal.vast.core.vpaid.xml.Text
import java.io.Serializable

/**
 * A VAST <Tracking event="..." offset="...">url</Tracking> element.
 */
@Tag("Tracking")
class Tracking(
    @Attribute("event") val event: String?,
    @Attribute("offset") val offset: String?,
    @Text val text: String?
) : Serializable
