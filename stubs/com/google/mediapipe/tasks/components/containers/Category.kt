/*
 * Stand-in for MediaPipe tasks-components, not the real library: one classification of a
 * detection, with its score and name.
 */
package com.google.mediapipe.tasks.components.containers

/** A category name with its score in 0..1. */
class Category(
    private val score: Float,
    private val categoryName: String
) {
    fun score(): Float = score

    fun categoryName(): String = categoryName

    override fun toString(): String = "Category($categoryName, $score)"
}
