/* Stand-in for Filament (com.google.android.filament.android), not the real renderer: there is no
 * GL surface under Robolectric, so the helper hands out a Surface of its own once the view has a
 * size. */
package com.google.android.filament.android

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import android.view.View
import com.google.android.filament.SwapChain

/**
 * Connects a TextureView to the renderer through [renderCallback]: a native window once the view
 * is laid out with a size, onResized for each new size, onDetachedFromSurface on [detach].
 */
class UiHelper(policy: ContextErrorPolicy = ContextErrorPolicy.CHECK) {
    enum class ContextErrorPolicy { CHECK, DONT_CHECK }

    interface RendererCallback {
        fun onNativeWindowChanged(surface: Surface)
        fun onDetachedFromSurface()
        fun onResized(width: Int, height: Int)
    }

    var renderCallback: RendererCallback? = null
    var isOpaque = true
    val swapChainFlags: Long
        get() = if (isOpaque) SwapChain.CONFIG_DEFAULT else SwapChain.CONFIG_TRANSPARENT

    private var view: TextureView? = null
    private var texture: SurfaceTexture? = null
    private var surface: Surface? = null
    private var width = 0
    private var height = 0
    private val layoutListener = View.OnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
        if (v === view) update(v.width, v.height)
    }

    /** Hands [isOpaque] on to the view; delivers the surface now if the view already has a size,
     *  else after its first layout. */
    fun attachTo(view: TextureView) {
        detach()
        this.view = view
        view.isOpaque = isOpaque
        view.addOnLayoutChangeListener(layoutListener)
        update(view.width, view.height)
    }

    /** Stops following the view and tells the callback that the surface is gone. */
    fun detach() {
        view?.removeOnLayoutChangeListener(layoutListener)
        view = null
        val old = surface ?: return
        surface = null
        width = 0
        height = 0
        renderCallback?.onDetachedFromSurface()
        old.release()
        texture?.release()
        texture = null
    }

    private fun update(newWidth: Int, newHeight: Int) {
        if (newWidth <= 0 || newHeight <= 0) return
        if (surface == null) {
            surface = createSurface()
            renderCallback?.onNativeWindowChanged(surface!!)
        }
        if (newWidth != width || newHeight != height) {
            width = newWidth
            height = newHeight
            renderCallback?.onResized(newWidth, newHeight)
        }
    }

    private fun createSurface(): Surface {
        val surfaceTexture = SurfaceTexture(0)
        texture = surfaceTexture
        return Surface(surfaceTexture)
    }
}
