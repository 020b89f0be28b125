package de.bralario.fabelblick

/** Query parameters for an edge search: center, half extents and angle. */
data class EdgeQuery(
    val x: Float,
    val y: Float,
    val halfW: Float,
    val halfH: Float,
    val angle: Float = 0f,
)
