package de.bralario.fabelblick

/** Zustand der Update-Logik in [AppUpdater]; [Downloading.fraction] ist -1 bei unbekannter Größe. */
sealed class UpdateState {
    object None : UpdateState()
    data class Available(val info: UpdateInfo) : UpdateState()
    data class Downloading(val info: UpdateInfo, val fraction: Float) : UpdateState()
    data class Installing(val info: UpdateInfo) : UpdateState()
    data class Failed(val info: UpdateInfo?, val message: String) : UpdateState()
}
