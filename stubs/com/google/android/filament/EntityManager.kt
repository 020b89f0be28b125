/* Stand-in for Filament (com.google.android.filament), not the real renderer: entities are plain
 * increasing ints. */
package com.google.android.filament

import java.util.concurrent.atomic.AtomicInteger

/** Hands out entity ids; 0 is never used, as in Filament, where it means "no entity". */
class EntityManager private constructor() {
    private val next = AtomicInteger(1)

    fun create(): Int = next.getAndIncrement()

    /** Ids are not reused, so there is nothing to release. */
    fun destroy(entity: Int) {}

    companion object {
        private val instance = EntityManager()

        @JvmStatic
        fun get(): EntityManager = instance
    }
}
