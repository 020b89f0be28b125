/* Stand-in for gltfio (com.google.android.filament.gltfio), not the real loader: there are no
 * shaders to provide. */
package com.google.android.filament.gltfio

import com.google.android.filament.Engine

/** The material provider that gltfio's prebuilt ubershaders back; here it holds nothing. */
class UbershaderProvider(engine: Engine) : MaterialProvider {
    override fun destroyMaterials() {}
    override fun destroy() {}
}
