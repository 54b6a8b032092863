// Stand-in for MediaPipe's NormalizedLandmark (com.google.mediapipe:tasks-vision is not served
// here): a landmark in normalized image coordinates with optional visibility and presence.
package com.google.mediapipe.tasks.components.containers

import java.util.Optional

class NormalizedLandmark(
    private val x: Float,
    private val y: Float,
    private val visibility: Optional<Float>,
    private val presence: Optional<Float>,
) {
    fun x(): Float = x
    fun y(): Float = y
    fun visibility(): Optional<Float> = visibility
    fun presence(): Optional<Float> = presence
}
