// Stand-in for Play services' Task (com.google.android.gms.tasks), which needs Google Play
// services; here every Task is already finished when it is handed out. Called members only.
package com.google.android.gms.tasks

import java.util.concurrent.Executor

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

/** A finished task: either [result] or [exception]. */
class Task<T>(val result: T?, val exception: Exception?) {
    val isSuccessful: Boolean get() = exception == null

    /** The task is finished, so the listener is queued on [executor] at once. */
    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<T>): Task<T> {
        executor.execute { listener.onComplete(this) }
        return this
    }
}
