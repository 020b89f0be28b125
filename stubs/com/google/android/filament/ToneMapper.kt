/* Stand-in for Filament (com.google.android.filament), not the real renderer. */
package com.google.android.filament

/** Tone mapping operators; only their names are kept. */
abstract class ToneMapper internal constructor() {
    class Agx : ToneMapper()
}
