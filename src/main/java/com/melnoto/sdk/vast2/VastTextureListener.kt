package com.melnoto.sdk.vast2

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView

/**
 * Listener for handling texture lifecycle events in the VAST video player.
 *
 * @property controller Reference to the [AdSlot] that manages the VAST video player.
 */
internal class VastTextureListener(
    private val controller: AdSlot
) : TextureView.SurfaceTextureListener {

    /**
     * Called when the surface texture is available.
     * Wraps it in a [Surface] for the controller.
     *
     * @param surfaceTexture The available [SurfaceTexture].
     * @param width The width of the texture.
     * @param height The height of the texture.
     */
    override fun onSurfaceTextureAvailable(
        surfaceTexture: SurfaceTexture, width: Int, height: Int
    ) {
        // A new Surface is created each time a texture becomes available, replacing the
        // controller's previous surface.
        controller.surface = Surface(surfaceTexture)
    }

    /**
     * Called when the size of the surface texture changes.
     *
     * @param surface The [SurfaceTexture].
     * @param width The new width of the texture.
     * @param height The new height of the texture.
     */
    override fun onSurfaceTextureSizeChanged(
        surface: SurfaceTexture, width: Int, height: Int
    ) {
    }

    /**
     * Called when the surface texture is destroyed.
     *
     * @param surface The [SurfaceTexture].
     * @return `true` if the texture should be released, `false` otherwise.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = false

    /**
     * Called when the surface texture is updated.
     *
     * @param surface The [SurfaceTexture].
     */
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }
}
