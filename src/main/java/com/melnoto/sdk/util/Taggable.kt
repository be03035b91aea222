package com.melnoto.sdk.util

/**
 * Something that names itself in log lines.
 */
internal interface Taggable {
    /**
     * Logger.tagMessage prefixes each message with it and a colon.
     */
    val tag: String
}
