/* Stand-in for Filament (com.google.android.filament), not the real renderer: the engine only
 * creates the plain objects of this stand-in and keeps the transform and renderable components. */
package com.google.android.filament

/** Creates and destroys renderers, scenes, views, cameras and swap chains. */
class Engine private constructor() {
    val transformManager = TransformManager()
    val renderableManager = RenderableManager()
    private val cameras = HashMap<Int, Camera>()

    fun createRenderer() = Renderer()
    fun createScene() = Scene()
    fun createView() = View()
    fun createCamera(entity: Int): Camera = Camera(entity).also { cameras[entity] = it }

    /** Takes the native window (an android.view.Surface) that UiHelper delivered. */
    fun createSwapChain(surface: Any, flags: Long) = SwapChain(surface, flags)

    fun destroySwapChain(swapChain: SwapChain) {}
    fun destroyRenderer(renderer: Renderer) {}
    fun destroyView(view: View) {}
    fun destroyScene(scene: Scene) {}
    fun destroyIndirectLight(light: IndirectLight) {}
    fun destroyColorGrading(colorGrading: ColorGrading) {}

    fun destroyCameraComponent(entity: Int) {
        cameras.remove(entity)
    }

    /** Removes every component of the entity; the id itself belongs to the EntityManager. */
    fun destroyEntity(entity: Int) {
        transformManager.destroy(entity)
        renderableManager.destroy(entity)
    }

    /** Nothing runs in the background, so there is nothing to wait for. */
    fun flushAndWait() {}

    fun destroy() {}

    companion object {
        @JvmStatic
        fun create() = Engine()
    }
}
