package de.bralario.fabelblick

/** Describes an available app build offered as an update. */
data class UpdateInfo(
	val versionCode: Long,
    val versionName: String,
    val commit: String,
    val subject: String,
    val built: String,
    val apkUrl: String,
)
