/*
 * Stand-in for CameraX (androidx.camera), not the real library: the metadata of one analysis
 * frame.
 */
package androidx.camera.core

/** Rotation and capture time of a frame. */
interface ImageInfo {
    /** Clockwise rotation that makes the frame upright; always 0 here. */
    val rotationDegrees: Int

    /** Capture time in nanoseconds, from SystemClock.elapsedRealtimeNanos(). */
    val timestamp: Long
}
