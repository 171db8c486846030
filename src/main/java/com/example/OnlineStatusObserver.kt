package com.example

import androidx.compose.runtime.MutableState
import com.example.util.NetworkMonitor

/**
 * Observes connectivity from [networkMonitor] and flips between [AppScreen.Offline] and
 * the "previous" screen, restoring the user-visible screen as soon as connectivity returns.
 */
internal suspend fun onlineStatusObserver(
    networkMonitor: NetworkMonitor,
    activity: MainActivity,
    currentScreen: MutableState<AppScreen>,
    previousScreen: MutableState<AppScreen?>,
) {
    // Collects until the caller's coroutine is cancelled; each emission is handled in order by one
    // collector.
    networkMonitor.isOnlineFlow().collect(
        OnlineStatusCollector(
            activity = activity,
            currentScreen = currentScreen,
            previousScreen = previousScreen,
        )
    )
}
