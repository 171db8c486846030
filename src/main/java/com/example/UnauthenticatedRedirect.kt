package com.example

import androidx.compose.runtime.MutableState

/**
 * If there is no signed-in user while the app is on a screen meant for authenticated users,
 * returns the user to the auth screen.
 */
internal suspend fun unauthenticatedRedirect(
    activity: MainActivity,
    currentScreen: MutableState<AppScreen>,
) {
    // ForgotPassword is listed so password recovery isn't interrupted; Splash, Update and Offline
    // are excluded so their own flows keep control.
    if (activity.viewModel.getCurrentUserId() == null &&
        MainActivity.screenOf(currentScreen) !is AppScreen.Splash &&
        MainActivity.screenOf(currentScreen) !is AppScreen.Auth &&
        MainActivity.screenOf(currentScreen) !is AppScreen.ForgotPassword &&
        MainActivity.screenOf(currentScreen) !is AppScreen.Update &&
        MainActivity.screenOf(currentScreen) !is AppScreen.Offline
    ) {
        MainActivity.setScreen(currentScreen, AppScreen.Auth)
    }
}
