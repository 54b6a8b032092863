package pl.britezo.aitrainer.vision

import kotlinx.coroutines.flow.Flow

/** A closeable source of camera frames. */
interface CameraFrameSource : AutoCloseable {
    /**
     * Close the source once its frames are no longer collected.
     */
    fun frames(): Flow<CameraImage>
}
