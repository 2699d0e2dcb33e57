// Stand-in for Play services' Task (not usable here): an already-finished result handed to listeners.
package com.google.android.gms.tasks

class Task<T>(val result: T, val exception: Exception? = null) {
    val isSuccessful: Boolean get() = exception == null

    fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> {
        listener(this)
        return this
    }
}
