package com.melnoto.sdk.u

/**
 * Vertical place of the content-info icon (VAST Icon yPosition).
 */
enum class VerticalPosition {
    /**
     * A numeric VAST yPosition (pixel offset) has no entry here.
     */
    TOP,
    BOTTOM
}
