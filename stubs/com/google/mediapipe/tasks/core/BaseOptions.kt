// Stand-in for MediaPipe's task options (com.google.mediapipe:tasks-vision), which no registry
// here serves; called members only.
package com.google.mediapipe.tasks.core

class BaseOptions private constructor(val modelAssetPath: String?) {
    class Builder {
        private var path: String? = null
        fun setModelAssetPath(path: String) = apply { this.path = path }
        fun build() = BaseOptions(path)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
