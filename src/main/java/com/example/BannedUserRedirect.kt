package com.example

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.ui.viewmodel.MainTab

/**
 * If the user turns out to be banned or deleted, sends them to the auth screen and resets
 * transient UI state (selected category, main tab). Skipped on the splash, auth, update and
 * offline screens.
 */
internal suspend fun bannedUserRedirect(
    isUserBannedOrDeleted: State<Boolean>,
    currentScreen: MutableState<AppScreen>,
    selectedCategoryId: MutableState<String?>,
    currentMainTab: MutableState<MainTab>,
) {
    val banned = MainActivity.isUserBannedOrDeletedOf(isUserBannedOrDeleted)
    // Auth is excluded so repeated emissions don't reset state again, and Splash, Update and
    // Offline are excluded so their own flows stay in control.
    if (banned &&
        MainActivity.screenOf(currentScreen) !is AppScreen.Splash &&
        MainActivity.screenOf(currentScreen) !is AppScreen.Auth &&
        MainActivity.screenOf(currentScreen) !is AppScreen.Update &&
        MainActivity.screenOf(currentScreen) !is AppScreen.Offline
    ) {
        MainActivity.setScreen(currentScreen, AppScreen.Auth)
        // The category and tab are reset so a later sign-in starts from the PLAY tab with nothing
        // selected.
        MainActivity.setSelectedCategoryId(selectedCategoryId, null)
        MainActivity.setCurrentMainTab(currentMainTab, MainTab.PLAY)
    }
}
