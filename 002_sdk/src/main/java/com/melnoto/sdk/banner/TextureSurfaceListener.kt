package com.melnoto.sdk.banner

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView

internal class TextureSurfaceListener(private val presenter: AdPresenter) : TextureView.SurfaceTextureListener {

    /**
     * The player must already exist when the surface appears, or this throws.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        val bSurface = Surface(surface)
        presenter.mediaPlayer!!.setSurface(bSurface)

        // Playback starts here only if the player is not yet marked ready.
        if (!presenter.isReady) {
            presenter.startPlayback()
        }
    }

    override fun onSurfaceTextureSizeChanged(
        surface: SurfaceTexture, width: Int, height: Int
    ) {
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }
}
