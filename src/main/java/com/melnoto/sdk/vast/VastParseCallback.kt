package com.melnoto.sdk.vast

import android.util.Log
import com.melnoto.sdk.banner.PlayerInfo
import com.melnoto.sdk.callback.ResponseListener
import com.melnoto.sdk.l0.ErrorCode
import com.melnoto.sdk.helpers.ErrorLogManager
import com.melnoto.sdk.logging.RtbLog

/**
 * Passes received VAST XML on to the loader for parsing and reports errors to the callback.
 */
internal class VastParseCallback(private val loader: AdLoader, private val callback: VastAdLoadListener) :
    ResponseListener {
    /**
     * A null xml is passed to the loader unchanged, and the loader decides how to handle it.
     */
    override fun onSuccess(xml: String?) {
        loader.parse(xml, callback)
    }

    /**
     * The failure is recorded under the wrapper error code before the callback is told. The log
     * message is built only when ERROR is loggable.
     */
    override fun onFailure(e: Throwable?) {
        ErrorLogManager.logError(ErrorCode.WRAPPER)
        if (RtbLog.isLoggable(Log.ERROR)) {
            RtbLog.log(Log.ERROR, RtbLog.buildMessage(loader.logTag, "Parse VAST failed: $e"))
        }
        callback.onError(PlayerInfo("Parse VAST response failed ${e!!.message}"))
    }
}
