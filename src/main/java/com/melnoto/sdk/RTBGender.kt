package com.melnoto.sdk

/**
 * User gender
 */
public enum class RTBGender(public val value: String) {
    /** Male */
    MALE("M"),
    /** Female */
    FEMALE("F"),
    /** Other gender */
    OTHER("O")
}
