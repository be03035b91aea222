package com.melnoto.sdk.protocols

import java.io.Serializable

/**
 * What a DSP adapter gets beside the creative: the click URL and the impression URL (price filled
 * in) that it reports to.
 */
public class RTBBidderExtraInfo(public val clickUrl: String?, public val impressionUrl: String?) : Serializable
