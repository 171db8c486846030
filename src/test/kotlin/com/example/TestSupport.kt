package com.example

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Resets the Firebase stand-ins (database back to stubs/sample-data.json, no accounts) BEFORE the
 * activity starts: declare it as `@get:Rule(order = 0)` and the compose rule with `order = 1`,
 * since a compose rule launches MainActivity before any @Before method runs. [seed] runs after the
 * reset and before the launch, for data the activity must find at its start.
 */
class FirebaseReset(private val seed: () -> Unit = {}) : ExternalResource() {
    override fun before() {
        FirebaseDatabase.resetForTesting()
        FirebaseAuth.resetForTesting()
        seed()
        idle()
    }
}

/**
 * Runs every task queued on the main looper. The tests rely on this so that database and auth
 * callbacks have fired before the next line.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun ref(path: String) = FirebaseDatabase.getInstance().getReference(path)

/** The value stored at [path], read through the database stand-in. */
fun readValue(path: String): Any? {
    // Stays null if no value arrived by the end of idle() or the read was cancelled, so null can
    // mean missing or unread.
    var v: Any? = null
    ref(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) { v = snapshot.value }
        override fun onCancelled(error: DatabaseError) {}
    })
    idle()
    return v
}

/** Creates an account (which signs it in) with its users/{uid} record; returns the uid. */
fun createUser(
    email: String = "player@example.com",
    pass: String = "secret1",
    username: String = "Player",
    deposit: Double = 0.0,
    winning: Double = 0.0,
): String {
    FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, pass)
    idle()
    // Throws a NullPointerException if the account was not created, e.g. when the email is already
    // in use.
    val uid = FirebaseAuth.getInstance().currentUser!!.uid
    // These are the same fields signUp writes, so users made here look like real sign-ups.
    ref("users/$uid").setValue(
        mapOf(
            "uid" to uid, "username" to username, "email" to email, "phone" to "01711111111",
            "photoUrl" to "", "deposit" to deposit, "winning" to winning, "totalMatches" to 0,
        )
    )
    idle()
    return uid
}

/** Waits (advancing the compose clock) until a node with [text] exists. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
