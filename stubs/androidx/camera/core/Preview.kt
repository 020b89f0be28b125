/*
 * Stand-in for CameraX (androidx.camera), not the real library: the preview use case. Each frame
 * of the bound camera goes to the SurfaceProvider as a bitmap (PreviewView's surfaceProvider
 * shows it); there are no surfaces here.
 */
package androidx.camera.core

import android.graphics.Bitmap

/** Shows the camera frames through a [SurfaceProvider]. */
class Preview private constructor() : UseCase() {

    /** Receives each preview frame, on the main thread. */
    fun interface SurfaceProvider {
        fun onFrame(frame: Bitmap)
    }

    /** Builds a [Preview]. */
    class Builder {
        fun build(): Preview = Preview()
    }

    private var surfaceProvider: SurfaceProvider? = null

    /** Sets where the frames go; null stops the preview. */
    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        this.surfaceProvider = surfaceProvider
    }

    override fun onFrame(frame: Bitmap) {
        surfaceProvider?.onFrame(frame)
    }
}
