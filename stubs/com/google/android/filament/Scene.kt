/* Stand-in for Filament (com.google.android.filament), not the real renderer: a scene is a set of
 * entities. */
package com.google.android.filament

/** The entities and the indirect light that a view shows. */
class Scene internal constructor() {
    private val entities = LinkedHashSet<Int>()
    var indirectLight: IndirectLight? = null

    fun addEntity(entity: Int) {
        entities.add(entity)
    }

    fun addEntities(entities: IntArray) {
        entities.forEach { this.entities.add(it) }
    }

    fun removeEntities(entities: IntArray) {
        entities.forEach { this.entities.remove(it) }
    }
}
