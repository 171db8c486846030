package com.example

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.models.AppSettings

/**
 * Forces the [AppScreen.Update] screen when remote settings demand an update to a version other
 * than the installed one, an APK link is given, and we aren't on the splash. Skipped when there's
 * no update link or no version to compare.
 */
internal suspend fun forceUpdateCheck(
    appSettings: State<AppSettings>,
    currentScreen: MutableState<AppScreen>,
) {
    val settings = MainActivity.appSettingsOf(appSettings)
    val hasUpdateLink = settings.apk_link.isNotBlank()
    // Any version other than the installed one counts as newer, including a lower one; a blank
    // version never forces an update.
    val hasNewerVersion = settings.latest_version.isNotBlank() &&
        settings.latest_version != BuildConfig.VERSION_NAME
    // Splash is excluded, so the check has to run again after the splash screen for the update to
    // be forced.
    if (settings.force_update && hasUpdateLink && hasNewerVersion &&
        MainActivity.screenOf(currentScreen) !is AppScreen.Splash
    ) {
        MainActivity.setScreen(currentScreen, AppScreen.Update)
    }
}
