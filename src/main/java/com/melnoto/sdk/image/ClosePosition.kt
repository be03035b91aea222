/*
 * Maps each close-button corner to a layout gravity; RANDOM carries the top-right gravity, the
 * same as TOP_RIGHT.
 */
package com.melnoto.sdk.image

import android.view.Gravity

/**
 * Corner of the close button.
 */
enum class ClosePosition(val gravity: Int) {
    TOP_RIGHT(Gravity.TOP or Gravity.END),
    TOP_LEFT(Gravity.TOP or Gravity.START),
    BOTTOM_RIGHT(Gravity.BOTTOM or Gravity.END),
    BOTTOM_LEFT(Gravity.BOTTOM or Gravity.START),
    RANDOM(Gravity.TOP or Gravity.END)
}
