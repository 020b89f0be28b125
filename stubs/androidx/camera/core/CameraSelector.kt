/*
 * Stand-in for CameraX (androidx.camera), not the real library: chooses a camera. There is only
 * one camera here, the back camera.
 */
package androidx.camera.core

/** Chooses the camera to bind. */
class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
