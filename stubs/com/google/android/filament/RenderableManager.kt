/* Stand-in for Filament (com.google.android.filament), not the real renderer: a renderable is
 * the list of its primitives' materials and blend settings. */
package com.google.android.filament

/** Renderable components; an instance is an index into their list, 0 meaning "none". */
class RenderableManager internal constructor() {
    private class Primitive(val material: MaterialInstance) {
        var blendOrder = 0
        var globalBlendOrder = false
    }

    private val instances = HashMap<Int, Int>()
    private val renderables = arrayListOf<List<Primitive>?>(null)

    fun getInstance(entity: Int): Int = instances[entity] ?: 0

    /** Adds a renderable with one primitive per material. */
    internal fun create(entity: Int, materials: List<MaterialInstance>): Int {
        renderables.add(materials.map(::Primitive))
        return (renderables.size - 1).also { instances[entity] = it }
    }

    internal fun destroy(entity: Int) {
        instances.remove(entity)?.let { renderables[it] = null }
    }

    fun getPrimitiveCount(instance: Int): Int = renderables.getOrNull(instance)?.size ?: 0

    fun getMaterialInstanceAt(instance: Int, primitiveIndex: Int): MaterialInstance =
        primitive(instance, primitiveIndex).material

    fun setBlendOrderAt(instance: Int, primitiveIndex: Int, blendOrder: Int) {
        primitive(instance, primitiveIndex).blendOrder = blendOrder
    }

    fun setGlobalBlendOrderEnabledAt(instance: Int, primitiveIndex: Int, enabled: Boolean) {
        primitive(instance, primitiveIndex).globalBlendOrder = enabled
    }

    private fun primitive(instance: Int, index: Int): Primitive =
        renderables.getOrNull(instance)?.getOrNull(index)
            ?: throw IndexOutOfBoundsException("no primitive $index in renderable $instance")
}
