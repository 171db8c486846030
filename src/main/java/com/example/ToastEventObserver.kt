package com.example

/**
 * Surfaces every emission of the view model's toastEvent as a short system toast.
 */
internal suspend fun toastEventObserver(activity: MainActivity) {
    // Suspends for as long as the flow keeps emitting.
    activity.viewModel.toastEvent.collect(ToastEventCollector(activity))
}
