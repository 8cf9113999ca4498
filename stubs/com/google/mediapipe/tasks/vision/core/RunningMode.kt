// Stand-in for MediaPipe's running modes (com.google.mediapipe:tasks-vision), which no registry
// here serves.
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE, VIDEO, LIVE_STREAM }
