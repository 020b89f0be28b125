/* Stand-in for Filament (com.google.android.filament), not the real renderer: a view only stores
 * its settings. */
package com.google.android.filament

/** Scene, camera, viewport and rendering options of one rendered image. */
class View internal constructor() {
    enum class BlendMode { OPAQUE, TRANSLUCENT }
    enum class AntiAliasing { NONE, FXAA }

    class MultiSampleAntiAliasingOptions {
        var enabled = false
        var sampleCount = 4
    }

    var scene: Scene? = null
    var camera: Camera? = null
    var blendMode = BlendMode.OPAQUE
    var antiAliasing = AntiAliasing.FXAA
    var colorGrading: ColorGrading? = null
    var viewport = Viewport(0, 0, 0, 0)
    private var msaa = MultiSampleAntiAliasingOptions()

    fun setMultiSampleAntiAliasingOptions(options: MultiSampleAntiAliasingOptions) {
        msaa = options
    }
}
