package com.melnoto.sdk.fullscreen

import com.melnoto.sdk.activity.AdContext
import com.melnoto.sdk.image.CloseListener

/**
 * The close listener of a rewarded activity.
 */
class ActivityHolder(override val adContext: AdContext) : CloseListener
