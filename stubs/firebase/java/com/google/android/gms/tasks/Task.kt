// Stand-in for Google Play services' Task (no Google service here): a result that is already there.
package com.google.android.gms.tasks

/** A finished task: success listeners get [result] at once; failure listeners are never called. */
class Task<T> internal constructor(private val result: T) {
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        listener(result)
        return this
    }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> = this
}
