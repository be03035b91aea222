/*
 * Holds optional user targeting values. They all start as null and can be set directly or through
 * the secondary constructor. The yearOfBirth setter checks every assignment.
 */
package com.melnoto.sdk

import android.util.Log
import com.melnoto.sdk.logging.LogTag
import com.melnoto.sdk.logging.RtbLog

/**
 * Used to add targeting parameters for user
 */
public class RTBUserTargeting() {
    private val logTag = LogTag { "RTBUserTargeting" }

    public var userID: String? = null
    public var utiqAdtechpass: String? = null
    public var gender: RTBGender? = null

    public var keywords: List<String>? = null

    public var yearOfBirth: Int? = null
        set(value) {
            // A non-null value outside 1000..9999 is logged at ERROR level and stored as null. For
            // example, 85 becomes null while 1985 is kept. Null itself is stored unchanged.
            val finalValue = if (value != null && value !in 1000..9999) {
                if (RtbLog.isLoggable(Log.ERROR)) {
                    RtbLog.log(Log.ERROR, RtbLog.formatMessage(logTag, "Invalid value for yearOfBirth parameter $value. please pass a 4-digit value.\nIgnoring yearOfBirth!"))
                }
                null
            }
            else value
            field = finalValue
        }

    /**
     * Runs the empty primary constructor first, then assigns each argument through its property.
     */
    public constructor(
        userID: String? = null,
        utiqAdtechpass: String? = null,
        gender: RTBGender? = null,
        keywords: List<String>? = null,
        yearOfBirth: Int? = null
    ) : this() {
        this.userID = userID
        this.utiqAdtechpass = utiqAdtechpass
        this.gender = gender
        this.keywords = keywords
        // Goes through the setter so the value is validated
        this.yearOfBirth = yearOfBirth
    }
}
