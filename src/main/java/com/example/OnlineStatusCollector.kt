/*
 * Receives connectivity values and switches screens to match. Going offline saves the current
 * screen into previousScreen and shows Offline. Coming back online restores the saved screen, but
 * only when Offline is still showing.
 */
package com.example

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class OnlineStatusCollector(
    private val activity: MainActivity,
    private val currentScreen: MutableState<AppScreen>,
    private val previousScreen: MutableState<AppScreen?>,
) : FlowCollector<Boolean> {
    override suspend fun emit(isOnline: Boolean) {
        if (!isOnline) {
            // Offline is excluded so that a repeated offline emission can't overwrite the saved
            // screen with Offline itself. Splash is never interrupted.
            if (MainActivity.screenOf(currentScreen) !is AppScreen.Splash && MainActivity.screenOf(currentScreen) !is AppScreen.Offline) {
                MainActivity.setPreviousScreen(previousScreen, MainActivity.screenOf(currentScreen))
                MainActivity.setScreen(currentScreen, AppScreen.Offline)
            }
        } else {
            if (MainActivity.screenOf(currentScreen) is AppScreen.Offline) {
                // With no saved screen, falls back to Auth when there is no current user id,
                // otherwise Home. The saved screen is then cleared.
                val restore = MainActivity.previousScreenOf(previousScreen)
                    ?: (if (activity.viewModel.getCurrentUserId() == null) AppScreen.Auth else AppScreen.Home)
                MainActivity.setScreen(currentScreen, restore)
                MainActivity.setPreviousScreen(previousScreen, null)
            }
        }
    }
}
