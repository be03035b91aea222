package com.melnoto.sdk

import com.melnoto.sdk.m0.JsEvaluator

/**
 * Holds the JavaScript evaluator that SdkInitializer makes at start-up.
 */
internal object JsEvaluatorHolder {
    /**
     * Stays null until set, so every reader must handle null.
     */
    var jsEvaluator: JsEvaluator? = null
}
