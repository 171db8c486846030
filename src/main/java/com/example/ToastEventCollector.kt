/*
 * Shows each string it receives as a short toast on the given activity.
 */
package com.example

import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

internal class ToastEventCollector(private val activity: MainActivity) : FlowCollector<String> {
    override suspend fun emit(msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }
}
