/*
 * A single Robolectric test of the rewarded broadcast path. A VastRewardedPresenter is linked to a
 * decorator whose RewardedVideoAdapter reports to a listener that logs each callback by name.
 * Events are then broadcast both under the presenter's receiver id and under a different id, and
 * the expected log shows which broadcasts are acted on and how repeats are treated.
 */
package com.melnoto.sdk

import com.melnoto.sdk.activity.AdContext
import com.melnoto.sdk.factory.ActionQueue
import com.melnoto.sdk.model.VastAd
import com.melnoto.sdk.presenter.RewardedPresenterDecorator
import com.melnoto.sdk.presenter.VastRewardedPresenter
import com.melnoto.sdk.queue.Constants
import com.melnoto.sdk.rewarded.PresenterListener
import com.melnoto.sdk.rewarded.RewardedBroadcaster
import com.melnoto.sdk.rewarded.RewardedVideoAdapter
import com.melnoto.sdk.rewarded.TrackingEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RewardedBroadcastTest {
    private val heard = mutableListOf<String>()
    private val listener = object : PresenterListener {
        override fun onRewardedLoaded() { heard += "loaded" }
        override fun onRewardedLoadFailed(error: Throwable?) { heard += "failed:${error?.message}" }
        override fun onRewardedOpened() { heard += "opened" }
        override fun onRewardedClosed() { heard += "closed" }
        override fun onRewardedClick() { heard += "click" }
        override fun onReward() { heard += "reward" }
    }

    @Test
    fun receiverActsOnItsOwnBroadcastsOnlyAndEachOnceOnlyEventOnce() {
        val activity = Robolectric.buildActivity(AdContext::class.java).setup().get()
        val controller = VastRewardedPresenter(activity.applicationContext, VastAd("<VAST/>"))
        val decorator = RewardedPresenterDecorator(controller, ActionQueue(Constants.AUTO_READABLE, null),
            ActionQueue(Constants.AUTO_READABLE, null), RewardedVideoAdapter(activity.applicationContext, listener))
        controller.presenterDecorator = decorator
        controller.rewardedPresenterDecorator = decorator
        val own = RewardedBroadcaster(activity, controller.receiver!!.broadcastId)
        // This id is one off from the receiver's, so the CLICK sent through it is expected to be
        // ignored.
        val other = RewardedBroadcaster(activity, controller.receiver!!.broadcastId + 1)
        other.send(TrackingEvent.CLICK)
        // In this sequence, the second CLICK and the second VIDEO_FINISH are expected to have no
        // effect. VIDEO_FINISH becomes the reward, and ERROR becomes a load failure with the
        // message "Ad could not be shown".
        listOf(TrackingEvent.OPEN, TrackingEvent.CLICK, TrackingEvent.CLICK, TrackingEvent.VIDEO_FINISH,
            TrackingEvent.VIDEO_FINISH, TrackingEvent.ERROR, TrackingEvent.CLOSE).forEach { own.send(it) }
        // The looper is idled once, after every broadcast has been sent and before the log is
        // checked.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("opened", "click", "reward", "failed:Ad could not be shown", "closed"), heard)
    }
}
