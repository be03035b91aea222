package com.melnoto.sdk.logging

internal object StringLengths {
    /**
     * Characters from start to the end, e.g. start 1 in "abcde" gives 4; the message argument is
     * not used.
     */
    fun charsAfter(start: Int, text: String, message: String) = text.length - start
}
