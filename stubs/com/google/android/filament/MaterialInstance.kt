/* Stand-in for Filament (com.google.android.filament), not the real renderer: a material instance
 * is only its name. */
package com.google.android.filament

/** The material of one primitive; [name] is the glTF material's name, null when it has none. */
class MaterialInstance internal constructor(val name: String?)
