package com.example.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.FirebaseReset
import com.example.MainActivity
import com.example.createUser
import com.example.idle
import com.example.readValue
import com.example.stubs.ImageHostServer
import com.example.waitForText
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ProfileFlowTest {
    private lateinit var uid: String
    @get:Rule(order = 0) val reset = FirebaseReset { uid = createUser("player@example.com", "secret1", "Player") }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) {
        compose.waitForText(text)
        // performScrollTo fails for a node with no scrollable ancestor; runCatching swallows that
        // so the click still happens.
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
        idle(); compose.waitForIdle()
    }
    /**
     * Replaces the whole field text, so a second call for the same label overwrites the first.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)
    private fun editProfile() { compose.waitForText("Categories"); click("PROFILE"); click("Edit Profile") }

    /** Answers the image picker's request with [file]. */
    private fun pick(file: File) {
        click("Change Photo")
        val activity = shadowOf(compose.activity)
        val request = activity.peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    @Test fun editProfileSavesNameAndPhoneAndChecksCurrentPassword() {
        editProfile()
        type("Username", "Rafi"); type("Phone", "01999999999")
        type("Current Password", "wrong12"); type("New Password", "newpass1")
        click("Save")
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Current password is incorrect" }
        // The rejected password must leave the stored name unchanged.
        assertEquals("Player", readValue("users/$uid/username"))
        type("Current Password", "secret1")
        click("Save")
        compose.waitForText("Rafi")
        compose.onNodeWithText("Logout").assertExists()
        assertEquals("01999999999", readValue("users/$uid/phone"))
        FirebaseAuth.getInstance().signOut()
        val signIn = FirebaseAuth.getInstance().signInWithEmailAndPassword("player@example.com", "newpass1")
        idle()
        assertTrue(signIn.isSuccessful)
    }

    @Test fun avatarUploadsToTheImageHostAndIsSavedOnlyWhenItWorks() {
        val image = File.createTempFile("avatar", ".png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 1, 2, 3)) }
        val host = ImageHostServer()
        System.setProperty("imgbb.upload.url", host.uploadUrl)
        try {
            editProfile()
            pick(image)
            compose.waitForText("ছবি সফলভাবে আপলোড হয়েছে", substring = true)
            click("Save")
            compose.waitForText("Logout")
            val url = readValue("users/$uid/photoUrl") as String
            assertTrue(url.startsWith("http://127.0.0.1:${host.port}/i/"))
            // The served bytes must equal the file's, so the app must have uploaded the picked
            // image unchanged.
            assertArrayEquals(image.readBytes(), URL(url).readBytes())

            // With the host stopped, the next upload must fail and the photoUrl saved above must
            // stay.
            host.close()
            click("Edit Profile")
            pick(image)
            compose.waitForText("Upload failed", substring = true)
            assertEquals(url, readValue("users/$uid/photoUrl"))
        } finally {
            // On the normal path the host is already closed; runCatching keeps this second close
            // from masking a failure thrown in the try block.
            runCatching { host.close() }
            System.clearProperty("imgbb.upload.url")
        }
    }
}
