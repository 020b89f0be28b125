/*
 * Stand-in for MediaPipe tasks-vision, not the real library: the detections of one input frame
 * together with that frame's timestamp.
 */
package com.google.mediapipe.tasks.vision.objectdetector

import com.google.mediapipe.tasks.components.containers.Detection

/** Detections of one frame (largest first) and the timestamp the frame was given with. */
class ObjectDetectorResult(
    detections: List<Detection>,
    private val timestamp: Long
) {
    private val detectionList = detections.toList()

    fun detections(): List<Detection> = detectionList

    fun timestampMs(): Long = timestamp

    override fun toString(): String = "ObjectDetectorResult($timestamp, $detectionList)"
}
