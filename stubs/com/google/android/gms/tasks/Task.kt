// Stand-in for Play services' Task (not the real SDK): completes once; listeners run on the main looper.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }
fun interface OnFailureListener { fun onFailure(e: Exception) }
fun interface OnCompleteListener<T> { fun onComplete(task: Task<T>) }

@Suppress("UNCHECKED_CAST")
class Task<T> {
    private val main = Handler(Looper.getMainLooper())
    private val waiting = mutableListOf<(Task<T>) -> Unit>()
    private var value: T? = null
    var isComplete = false; private set
    var exception: Exception? = null; private set
    val isSuccessful get() = isComplete && exception == null
    /**
     * Reading before completion gives the unset value here, unlike Play services, which throws.
     */
    val result: T get() = exception?.let { throw RuntimeException(it) } ?: value as T

    fun addOnSuccessListener(l: OnSuccessListener<in T>) = on { if (it.isSuccessful) l.onSuccess(it.value as T) }
    fun addOnFailureListener(l: OnFailureListener) = on { t -> t.exception?.let { l.onFailure(it) } }
    fun addOnCompleteListener(l: OnCompleteListener<T>) = on { l.onComplete(it) }

    private fun on(f: (Task<T>) -> Unit): Task<T> {
        if (isComplete) main.post { f(this) } else waiting += f
        return this
    }

    /** Completes on the main looper with a result or, when [error] is given, a failure. */
    fun finish(result: T?, error: Exception? = null): Task<T> {
        main.post {
            value = result; exception = error; isComplete = true
            waiting.forEach { it(this) }; waiting.clear()
        }
        return this
    }
}
