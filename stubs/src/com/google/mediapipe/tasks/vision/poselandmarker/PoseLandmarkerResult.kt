// Stand-in for MediaPipe's PoseLandmarkerResult (com.google.mediapipe:tasks-vision is not served
// here): the landmarks of each detected person, with the frame's timestamp.
package com.google.mediapipe.tasks.vision.poselandmarker

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark

class PoseLandmarkerResult internal constructor(
    private val landmarks: List<List<NormalizedLandmark>>,
    private val timestampMs: Long,
) {
    fun landmarks(): List<List<NormalizedLandmark>> = landmarks
    fun timestampMs(): Long = timestampMs
}
