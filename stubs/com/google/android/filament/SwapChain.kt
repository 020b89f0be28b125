/* Stand-in for Filament (com.google.android.filament), not the real renderer: a swap chain only
 * holds its native window. */
package com.google.android.filament

/** The target that frames are rendered into. */
class SwapChain internal constructor(internal val nativeWindow: Any, internal val flags: Long) {
    companion object {
        const val CONFIG_DEFAULT = 0L
        const val CONFIG_TRANSPARENT = 1L
    }
}
