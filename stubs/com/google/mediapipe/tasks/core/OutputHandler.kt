// Stand-in for MediaPipe's live-stream callbacks (com.google.mediapipe:tasks-vision), which no
// registry here serves; called members only.
package com.google.mediapipe.tasks.core

object OutputHandler {
    /** Receives a live-stream result together with the image it came from. */
    fun interface ResultListener<OutputT, InputT> {
        fun run(result: OutputT, input: InputT)
    }
}

/** Receives a live-stream task's failure. */
fun interface ErrorListener {
    fun onError(e: RuntimeException)
}
