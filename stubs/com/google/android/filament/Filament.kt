/* Stand-in for Filament (com.google.android.filament), not the real renderer: there is no native
 * library to load. */
package com.google.android.filament

/** Loads Filament's native library; the stand-in has none to load. */
object Filament {
    @JvmStatic
    fun init() {}
}
