/* Stand-in for gltfio (com.google.android.filament.gltfio), not the real loader. */
package com.google.android.filament.gltfio

/** The asset's one instance: its skins (joint entities per skin) and its [animator]. */
class FilamentInstance internal constructor(
    private val skins: List<IntArray>,
    val animator: Animator,
) {
    val skinCount: Int get() = skins.size

    fun getJointsAt(skinIndex: Int): IntArray = skins[skinIndex].copyOf()
}
