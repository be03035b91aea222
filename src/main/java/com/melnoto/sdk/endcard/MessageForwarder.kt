package com.melnoto.sdk.endcard

import com.melnoto.sdk.mraid.MessageListener

/**
 * Internal class that forwards messages to the listener of an `EndCardView`
 *
 * @param adView on which this forwarder works.
 */
internal class MessageForwarder(private val adView: EndCardView) : MessageListener {
    override fun onMessage(message: String) {
        // Each message is forwarded with the current mute state; without a listener it is dropped.
        adView.listener?.handleMessage(message, adView.isMuted)
    }
}
