package com.melnoto.sdk.model

/**
 * Pairs a content type with its content.
 */
class ContentItem(val type: ContentType, val content: String) {
    val unsanitizedContent: String
        get() = content
}
