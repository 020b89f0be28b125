/*
 * Stand-in for CameraX (androidx.camera), not the real library: a camera bound by
 * ProcessCameraProvider, giving access to its state and its controls.
 */
package androidx.camera.core

/** A bound camera. */
interface Camera {
    /** The camera's state: zoom and exposure. */
    val cameraInfo: CameraInfo

    /** Changes zoom and exposure compensation. */
    val cameraControl: CameraControl
}
