/* Stand-in for gltfio (com.google.android.filament.gltfio), not the real loader: it reads the glb
 * container and its JSON for entities, names, skins and animations; meshes are not uploaded. */
package com.google.android.filament.gltfio

import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import java.nio.Buffer
import java.nio.ByteBuffer

/** Turns glb bytes into a [FilamentAsset] with one entity per node. */
class AssetLoader(
    private val engine: Engine,
    materialProvider: MaterialProvider,
    private val entityManager: EntityManager,
) {
    /**
     * Reads a glTF 2.0 binary (glb) from the buffer's position to its limit. Returns null for
     * bytes that are not a glb or whose JSON does not describe a consistent glTF.
     */
    fun createAsset(buffer: Buffer): FilamentAsset? {
        val glb = (buffer as? ByteBuffer)?.let(Glb::read) ?: return null
        return try {
            FilamentAsset(engine, entityManager, glb)
        } catch (e: Exception) {
            null
        }
    }

    /** Removes the asset's components from the engine and releases its entities. */
    fun destroyAsset(asset: FilamentAsset) {
        asset.destroy(engine, entityManager)
    }

    fun destroy() {}
}
