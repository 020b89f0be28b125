/* Stand-in for gltfio (com.google.android.filament.gltfio), not the real loader. */
package com.google.android.filament.gltfio

/** Supplies the materials of loaded assets; the stand-in's materials are only names. */
interface MaterialProvider {
    fun destroyMaterials()
    fun destroy()
}
