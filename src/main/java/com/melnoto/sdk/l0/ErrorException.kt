/*
 * Exception carrying an ErrorCode; its message is the code's errorMessage unless one is passed
 * explicitly.
 */
package com.melnoto.sdk.l0

internal class ErrorException : Exception {

    val errorCode: ErrorCode

    constructor(errorCode: ErrorCode) : super(errorCode.errorMessage) {
        this.errorCode = errorCode
    }

    constructor(errorCode: ErrorCode, message: String) : super(message) {
        this.errorCode = errorCode
    }
}
