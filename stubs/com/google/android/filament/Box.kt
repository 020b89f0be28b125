/* Stand-in for Filament (com.google.android.filament), not the real renderer. */
package com.google.android.filament

/** An axis-aligned box given by its centre and half extent. */
class Box(
    centerX: Float = 0f, centerY: Float = 0f, centerZ: Float = 0f,
    halfExtentX: Float = 0f, halfExtentY: Float = 0f, halfExtentZ: Float = 0f,
) {
    val center = floatArrayOf(centerX, centerY, centerZ)
    val halfExtent = floatArrayOf(halfExtentX, halfExtentY, halfExtentZ)
}
