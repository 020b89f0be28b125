/* Stand-in for Filament (com.google.android.filament), not the real renderer. */
package com.google.android.filament

/** A rectangle in pixels, its origin at the bottom left. */
class Viewport(
    @JvmField var left: Int,
    @JvmField var bottom: Int,
    @JvmField var width: Int,
    @JvmField var height: Int,
)
