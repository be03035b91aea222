package com.melnoto.sdk.factory

import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.m0.JsEvaluator
import com.melnoto.sdk.model.AdFieldMap

/**
 * The impression trackers of one part of the ad (the video or the end card) and whether its
 * impression and click were tracked. Trackers are url and/or js entries; js runs in the evaluator.
 */
internal class ActionQueue(val type: Int, val readableDelay: Long?) {
    val logTag = LogTag { "ActionQueue" }
    /**
     * The list and its entries are both nullable, so readers must handle a missing list and null
     * items.
     */
    var trackers: List<AdFieldMap?>? = null
    var evaluator: JsEvaluator? = null
    var impressionTracked = false
    var clickTracked = false
}
