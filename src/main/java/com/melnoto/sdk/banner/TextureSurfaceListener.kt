/*
 * Connects a TextureView to the presenter's media player. When the texture becomes available, it
 * wraps it in a Surface, gives that to the player, and starts playback if the presenter is not
 * ready. The wrapper is kept so it can be released when the texture is destroyed.
 */
package com.melnoto.sdk.banner

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView

internal class TextureSurfaceListener(private val presenter: AdPresenter) : TextureView.SurfaceTextureListener {
    /**
     * This is the only reference to the wrapper Surface, held so that it can be released later.
     */
    private var playerSurface: Surface? = null

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        val newSurface = Surface(surface)
        playerSurface = newSurface
        // mediaPlayer must exist before the texture is available, otherwise this throws.
        presenter.mediaPlayer!!.setSurface(newSurface)

        // If the presenter is already ready, only the new surface is attached and startPlayback is
        // not called.
        if (!presenter.isReady) {
            presenter.startPlayback()
        }
    }

    override fun onSurfaceTextureSizeChanged(
        surface: SurfaceTexture, width: Int, height: Int
    ) {
    }

    /**
     * The player's Surface is released here; returning true lets the TextureView release the
     * SurfaceTexture.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        playerSurface?.release()
        playerSurface = null
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }
}
