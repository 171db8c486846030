package com.example.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.AppScreen
import com.example.FirebaseReset
import com.example.MainActivity
import com.example.createUser
import com.example.idle
import com.example.ref
import com.example.waitForText
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class AuthFlowTest {
    private var knownUid = ""
    /**
     * The seed runs after the reset and before the launch, so the activity starts with no one
     * signed in.
     */
    @get:Rule(order = 0) val reset = FirebaseReset { knownUid = createUser("known@example.com", "secret1"); FirebaseAuth.getInstance().signOut() }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * performTextReplacement replaces any earlier text, so a field can be typed again after a
     * failed attempt.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    private fun click(text: String) { compose.onNodeWithText(text).performClick(); idle(); compose.waitForIdle() }

    private fun assertToast(text: String) = assertEquals(text, ShadowToast.getTextOfLatestToast())

    @Test fun signUpChecksInputThenLandsOnHome() {
        compose.waitForText("LOGIN")
        click("Sign Up")
        click("CREATE ACCOUNT")
        assertToast("Please fill all details")
        // The checks fire in order: empty fields, then email format, then password length. Each
        // fix reveals the next message.
        type("Username", "Rafi"); type("Email", "rafi@mail"); type("Phone", "01712345678"); type("Password", "12345")
        click("CREATE ACCOUNT")
        assertToast("Please enter a valid email address (e.g., example@gmail.com)")
        type("Email", "rafi@example.com")
        click("CREATE ACCOUNT")
        assertToast("Password must be at least 6 characters")
        // A refused sign-up keeps the form on screen.
        compose.onNodeWithText("CREATE ACCOUNT").assertExists()
        type("Password", "123456")
        click("CREATE ACCOUNT")
        compose.waitForText("Categories")
        assertToast("Registration Successful")
    }

    @Test fun signInRejectsWrongPasswordThenLandsOnHome() {
        compose.waitForText("LOGIN")
        type("Email", "known@example.com"); type("Password", "wrong12")
        click("LOGIN")
        // The auth error for a wrong password is shown as the toast text unchanged.
        assertToast("The password is invalid or the user does not have a password.")
        type("Password", "secret1")
        click("LOGIN")
        compose.waitForText("Categories")
    }

    @Test fun forgotPasswordNeedsEmailThenShowsEmailSent() {
        compose.waitForText("LOGIN")
        click("Forgot Password?")
        click("Send Reset Link")
        assertToast("Please enter email")
        // onNode demands exactly one match, so the reset screen has a single text field.
        compose.onNode(hasSetTextAction()).performTextReplacement("known@example.com")
        click("Send Reset Link")
        compose.waitForText("Email Sent!")
        assertEquals(listOf("known@example.com"), FirebaseAuth.getInstance().passwordResetEmails)
    }

    @Test fun refusedBannedSignInStillOpensPasswordReset() {
        // The ban flag is written after launch but before the login attempt, so it is the sign-in
        // check that refuses.
        ref("users/$knownUid/banned").setValue(true)
        compose.waitForText("LOGIN")
        type("Email", "known@example.com"); type("Password", "secret1")
        click("LOGIN")
        compose.waitForText("Access Denied")
        click("OK")
        // After the notice is dismissed, the login screen must still lead to ForgotPassword.
        click("Forgot Password?")
        assertEquals(AppScreen.ForgotPassword, compose.activity.currentScreen.value)
        compose.onNodeWithText("Send Reset Link").assertExists()
    }
}
