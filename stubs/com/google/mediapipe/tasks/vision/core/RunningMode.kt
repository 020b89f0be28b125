/*
 * Stand-in for MediaPipe tasks-vision, not the real library: the running modes of a vision task.
 */
package com.google.mediapipe.tasks.vision.core

/** How a vision task is fed: single images, video frames, or a live stream with a listener. */
enum class RunningMode {
    IMAGE,
    VIDEO,
    LIVE_STREAM
}
