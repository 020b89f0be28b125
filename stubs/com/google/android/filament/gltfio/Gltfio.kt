/* Stand-in for gltfio (com.google.android.filament.gltfio), not the real loader: there is no
 * native library to load. */
package com.google.android.filament.gltfio

/** Loads gltfio's native library; the stand-in has none to load. */
object Gltfio {
    @JvmStatic
    fun init() {}
}
