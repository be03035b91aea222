/*
 * Called by the expiration timer: ticks are ignored, and on completion it clears the controller's
 * timer reference, marks the ad not ready, sets state 200 and releases the cached video and end
 * card files.
 */
package com.melnoto.sdk.banner

import android.util.Log
import com.melnoto.sdk.logging.RtbLog
import com.melnoto.sdk.timer.TickListener

/**
 * Handles expiration of the loaded ad content.
 */
class ExpirationListener(private val controller: AdController) : TickListener {
    override fun onTick(millisUntilFinished: Long) {
    }

    override fun onComplete() {
        if (RtbLog.isLoggable(Log.DEBUG)) {
            RtbLog.log(Log.DEBUG, RtbLog.format(controller.logTag, "Ad content is expired"))
        }
        controller.expirationTimer = null
        controller.isReady = false
        controller.state = 200

        controller.requestContext.videoFile?.release()
        controller.requestContext.endCardFile?.release()
    }
}
