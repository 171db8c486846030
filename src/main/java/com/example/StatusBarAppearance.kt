package com.example

import androidx.core.view.WindowCompat

/** Maps the current screen's darkness onto the status bar and navigation bar icon appearance. */
internal suspend fun statusBarAppearance(
    activity: MainActivity,
    isDarkScreen: Boolean,
) {
    val windowInsetsController = WindowCompat.getInsetsController(
        activity.window,
        activity.window.decorView
    )
    // Light appearance means dark icons, so a dark screen gets light icons to stay readable.
    windowInsetsController.isAppearanceLightStatusBars = !isDarkScreen
    windowInsetsController.isAppearanceLightNavigationBars = !isDarkScreen
}
