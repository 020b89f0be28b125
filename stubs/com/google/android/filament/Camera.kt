/* Stand-in for Filament (com.google.android.filament), not the real renderer: the camera only
 * stores its settings. */
package com.google.android.filament

/** A camera component of [entity]; exposure, view and projection are kept, never used. */
class Camera internal constructor(private val entity: Int) {
    enum class Fov { VERTICAL, HORIZONTAL }

    private val eye = DoubleArray(9)
    private val projection = DoubleArray(4)
    private val exposure = FloatArray(3)

    fun setExposure(aperture: Float, shutterSpeed: Float, sensitivity: Float) {
        exposure[0] = aperture
        exposure[1] = shutterSpeed
        exposure[2] = sensitivity
    }

    fun lookAt(
        eyeX: Double, eyeY: Double, eyeZ: Double,
        centerX: Double, centerY: Double, centerZ: Double,
        upX: Double, upY: Double, upZ: Double,
    ) {
        doubleArrayOf(eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ).copyInto(eye)
    }

    fun setProjection(fovInDegrees: Double, aspect: Double, near: Double, far: Double, direction: Fov) {
        doubleArrayOf(fovInDegrees, aspect, near, far).copyInto(projection)
    }
}
