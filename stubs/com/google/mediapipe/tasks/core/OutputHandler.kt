/*
 * Stand-in for MediaPipe tasks-core, not the real library: only the result listener type that
 * live-stream tasks call back with.
 */
package com.google.mediapipe.tasks.core

/** Holder of the listener type through which a task hands out its results. */
class OutputHandler private constructor() {

    /** Receives one result together with the input it was computed from. */
    fun interface ResultListener<OutputT, InputT> {
        fun run(result: OutputT, input: InputT)
    }
}
