package de.bralario.fabelblick

/** Latest tracking state (immutable snapshot). */
data class TrackState(
	val mode: BirdMode,
	val box: Box?,
	val imageWidth: Int,
	val imageHeight: Int,
	val speed: Float,
)
