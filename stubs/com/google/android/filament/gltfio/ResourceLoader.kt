/* Stand-in for gltfio (com.google.android.filament.gltfio), not the real loader: it decodes the
 * animation keyframes from the glb's binary chunk and reports progress in a few steps. */
package com.google.android.filament.gltfio

import com.google.android.filament.Engine

/** Loads an asset's buffers; asynchronously means one progress step per asyncUpdateLoad call. */
class ResourceLoader(engine: Engine, normalizeSkinningWeights: Boolean = false) {
    private var loading: FilamentAsset? = null
    private var step = 0

    /** Returns false when the asset's buffers cannot be read (missing, external or malformed). */
    fun asyncBeginLoad(asset: FilamentAsset): Boolean {
        loading = null
        step = 0
        if (!asset.loadResources()) return false
        loading = asset
        return true
    }

    fun asyncUpdateLoad() {
        if (loading != null && step < STEPS) step++
    }

    /** Goes 0, 0.25, … up to exactly 1 once the load is done; 0 when nothing is loading. */
    fun asyncGetLoadProgress(): Float = if (loading == null) 0f else step.toFloat() / STEPS

    fun asyncCancelLoad() {
        loading = null
        step = 0
    }

    fun destroy() {
        loading = null
    }

    private companion object {
        const val STEPS = 4
    }
}
