/*
 * Parameterless marker annotation, kept at runtime so reflection can find it.
 */
package com.melnoto.sdk.internal.vast.core.vpaid.xml

@Retention(
    AnnotationRetention.RUNTIME
)
annotation class Text
