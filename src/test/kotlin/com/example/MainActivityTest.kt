/*
 * Drives MainActivity through its screen changes under Robolectric, with the database and accounts
 * reset before each launch. Tests read currentScreen from the activity and wait on it with
 * waitForScreen. They write settings and ban records straight into the database, and recreate the
 * activity to see what it does at start. Network loss is simulated by changing the shadow
 * ConnectivityManager's active network and calling its registered callbacks by hand.
 */
package com.example

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.ui.viewmodel.MainTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainActivityTest {
    @get:Rule(order = 0) val reset = FirebaseReset()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val screen get() = compose.activity.currentScreen.value

    /**
     * Polls for up to 15 seconds and fails the test if the screen never matches.
     */
    private fun waitForScreen(s: AppScreen) = compose.waitUntil(15_000) { screen == s }

    /**
     * updateChildren merges the pairs into settings without removing other keys. idle() then runs
     * the main looper so listeners see the change before the next step.
     */
    private fun settings(vararg kv: Pair<String, Any>) { ref("settings").updateChildren(mapOf(*kv)); idle() }

    @Test fun splashLeadsToAuthOrToHomeWithStartupNoticeOnce() {
        assertEquals(AppScreen.Splash, screen)
        waitForScreen(AppScreen.Auth)
        createUser()
        settings("show_popup" to true, "popup_title" to "Cup Night", "popup_button_text" to "Got it")
        // After recreation with a signed-in user, the app starts again at Splash, must go to Home
        // rather than Auth, and must show the startup notice taken from settings.
        compose.activityRule.scenario.recreate()
        assertEquals(AppScreen.Splash, screen)
        waitForScreen(AppScreen.Home)
        compose.onNodeWithText("Cup Night").assertExists()
        compose.onNodeWithText("Got it").performClick()
        // Leaving Home for Rules and coming back checks that the dismissed notice stays hidden on
        // return, not just until the next recomposition.
        compose.runOnUiThread { compose.activity.currentScreen.value = AppScreen.Rules }
        compose.runOnUiThread { compose.activity.currentScreen.value = AppScreen.Home }
        compose.waitForIdle()
        compose.onNodeWithText("Cup Night").assertDoesNotExist()
    }

    @Test fun lostNetworkShowsOfflineUntilItIsBack() {
        waitForScreen(AppScreen.Auth)
        val cm = shadowOf(compose.activity.getSystemService(ConnectivityManager::class.java))
        val net = ShadowNetwork.newInstance(1)
        // The active network is cleared before onLost, so any listener that rereads the state on
        // loss finds no connection.
        cm.setActiveNetworkInfo(null)
        cm.networkCallbacks.forEach { it.onLost(net) }
        waitForScreen(AppScreen.Offline)
        compose.onNodeWithText("No internet connection").assertExists()
        // A connected Wi-Fi info is restored before onAvailable, so later reads of the active
        // network agree with the callback.
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        cm.networkCallbacks.forEach { it.onAvailable(net) }
        waitForScreen(AppScreen.Auth)
    }

    @Test fun forcedUpdateAfterSplashUnlessVersionIsBlank() {
        // The settings are written while the splash still shows. The update screen must appear
        // only once Splash has ended.
        settings("force_update" to true, "latest_version" to "2.0", "apk_link" to "https://example.com/app.apk")
        compose.waitForIdle()
        assertEquals(AppScreen.Splash, screen)
        waitForScreen(AppScreen.Update)
        compose.onNodeWithText("Update Now").performClick()
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/app.apk", intent.action to intent.dataString)
        // force_update stays true, yet with latest_version blank a fresh start must go to Auth
        // instead of the update screen.
        settings("latest_version" to "")
        compose.activityRule.scenario.recreate()
        waitForScreen(AppScreen.Auth)
    }

    @Test fun userBannedOnHomeLandsOnAuthWithNotice() {
        val uid = createUser()
        waitForScreen(AppScreen.Home)
        compose.runOnUiThread {
            // A non-default tab and category are set so the test can check that the ban resets
            // them to PLAY and null.
            compose.activity.currentMainTab.value = MainTab.PROFILE
            compose.activity.selectedCategoryId.value = "cat_br"
        }
        // The ban is written while Home is showing, so the running activity must react to it
        // without a restart.
        ref("banned_users/$uid").setValue(true)
        waitForScreen(AppScreen.Auth)
        assertEquals(MainTab.PLAY, compose.activity.currentMainTab.value)
        assertNull(compose.activity.selectedCategoryId.value)
        compose.onNodeWithText("Access Denied").assertExists()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Access Denied").assertDoesNotExist()
    }

    @Test fun userBarredWhileAwayIsSignedOutAtStartWithNotice() {
        val uid = createUser()
        // The status is written first and the activity recreated afterwards, so the sign-out and
        // notice come from the check made at start.
        ref("users/$uid/status").setValue("banned")
        compose.activityRule.scenario.recreate()
        waitForScreen(AppScreen.Auth)
        compose.onNodeWithText("Access Denied").assertExists()
    }

    @Test fun viewModelToastsShowAsAndroidToasts() {
        compose.waitForIdle()
        // With an empty email and password, signIn refuses before any network work. The toast it
        // emits must surface as an Android toast.
        compose.activity.viewModel.signIn("", "") {}
        compose.waitForIdle()
        assertEquals("Please enter email and password", ShadowToast.getTextOfLatestToast())
    }
}
