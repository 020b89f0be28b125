package de.bralario.fabelblick

/**
 * Brightness summary of one analyzed frame.
 *
 * [mean] is the average brightness, [p2]/[p98] the 2nd/98th percentiles, [lowClip]/[highClip]
 * the fractions of dark and blown-out pixels. [spotMean] is the mean over the spot area,
 * or null if none was measured.
 */
data class FrameStats(
    val mean: Float,
    val p2: Int,
    val p98: Int,
    val lowClip: Float,
    val highClip: Float,
    val spotMean: Float?,
    val imageWidth: Int,
    val imageHeight: Int,
)
