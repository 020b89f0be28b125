/*
 * Holds an axis-aligned rectangle with a detection score and derives its centre and size from the
 * edges.
 */
package de.bralario.fabelblick

/** Rechteck in Bildkoordinaten plus Erkennungswert. */
data class Box(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val score: Float
) {
    val centerX get() = (left + right) / 2f
    val centerY get() = (top + bottom) / 2f
    val width get() = right - left
    val height get() = bottom - top
}
