/*
 * Stand-in for CameraX (androidx.camera), not the real library: one value of a camera's zoom.
 */
package androidx.camera.core

/** Zoom ratio with its limits. */
interface ZoomState {
    val zoomRatio: Float
    val minZoomRatio: Float
    val maxZoomRatio: Float
}
