package com.melnoto.sdk.u

/**
 * Horizontal place of the content-info icon (VAST Icon xPosition).
 */
enum class HorizontalPosition {
    /**
     * A numeric VAST xPosition (pixel offset) has no entry here.
     */
    LEFT,
    RIGHT
}
