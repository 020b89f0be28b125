/*
 * Stand-in for MediaPipe tasks-components, not the real library: one detected object with its
 * categories and bounding box.
 */
package com.google.mediapipe.tasks.components.containers

import android.graphics.RectF

/** A detected object: its categories (best first) and its box in the input image's pixels. */
class Detection(
    categories: List<Category>,
    boundingBox: RectF
) {
    private val categoryList = categories.toList()
    private val box = RectF(boundingBox)

    fun categories(): List<Category> = categoryList

    fun boundingBox(): RectF = box

    override fun toString(): String = "Detection($categoryList, $box)"
}
