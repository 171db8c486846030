package com.example

import android.content.Context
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

    private fun waitForScreen(s: AppScreen) = compose.waitUntil(15_000) { screen == s }

    @Test fun splashLeadsSignedOutUserToAuth() {
        assertEquals(AppScreen.Splash, screen)
        waitForScreen(AppScreen.Auth)
    }
}
