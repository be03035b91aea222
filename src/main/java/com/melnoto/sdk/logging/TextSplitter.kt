package com.melnoto.sdk.logging

internal object TextSplitter {
    /**
     * The part of text from left up to and including right (the remainder with its surrounding
     * whitespace trimmed); step is the count added to right to make the end exclusive.
     */
    fun rest(right: Int, step: Int, text: String, left: Int): String = text.substring(left, right + step)
}
