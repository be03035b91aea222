package com.melnoto.sdk.model

/**
 * Kind of an end card resource.
 */
enum class ContentType {
    STATIC_RESOURCE,
    IFRAME_RESOURCE,
    /**
     * There are three kinds, and a when expression over this enum must handle each one.
     */
    HTML_RESOURCE
}
