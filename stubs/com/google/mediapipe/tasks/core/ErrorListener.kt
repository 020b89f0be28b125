/*
 * Stand-in for MediaPipe tasks-core, not the real library: the listener for errors that a task
 * reports instead of a result.
 */
package com.google.mediapipe.tasks.core

/** Receives errors of a running task, e.g. a rejected input timestamp. */
fun interface ErrorListener {
    fun onError(e: RuntimeException)
}
