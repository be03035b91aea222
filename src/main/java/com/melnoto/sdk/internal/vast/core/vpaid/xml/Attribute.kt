/*
 * Annotation with an optional string value, kept at runtime for reflection.
 */
package com.melnoto.sdk.internal.vast.core.vpaid.xml

@Retention(
    AnnotationRetention.RUNTIME
)
annotation class Attribute(val value: String = "")
