/*
 * Stand-in for MediaPipe tasks-core, not the real library: holds the options that every task
 * shares. Only the model asset path is kept; no model file is read.
 */
package com.google.mediapipe.tasks.core

/** Options shared by all tasks; here only the name of the model asset. */
class BaseOptions private constructor(
    /** Asset name of the model, as given to the builder. */
    internal val modelAssetPath: String
) {

    /** Collects the options; [build] needs a model asset path. */
    class Builder internal constructor() {
        private var modelAssetPath: String? = null

        fun setModelAssetPath(value: String): Builder {
            modelAssetPath = value
            return this
        }

        /** @throws IllegalArgumentException when no model asset path was set. */
        fun build(): BaseOptions {
            val path = modelAssetPath
            require(!path.isNullOrEmpty()) { "BaseOptions needs a model asset path" }
            return BaseOptions(path)
        }
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
