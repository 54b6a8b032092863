// Stand-in for MediaPipe's BaseOptions (com.google.mediapipe:tasks-vision is not served here):
// names the model asset that a task opens.
package com.google.mediapipe.tasks.core

class BaseOptions private constructor(val modelAssetPath: String?) {
    class Builder internal constructor() {
        private var modelAssetPath: String? = null
        fun setModelAssetPath(path: String): Builder = apply { modelAssetPath = path }
        fun build(): BaseOptions = BaseOptions(modelAssetPath)
    }

    companion object {
        @JvmStatic fun builder(): Builder = Builder()
    }
}
