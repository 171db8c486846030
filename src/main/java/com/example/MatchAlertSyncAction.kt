package com.example

import androidx.compose.runtime.State
import com.example.service.MatchAlertService
import com.google.firebase.auth.FirebaseUser

/**
 * Keeps MatchAlertService in step with login: it runs only for a signed-in, non-anonymous user
 * with a non-blank e-mail, and is stopped for anonymous or logged-out sessions.
 */
internal suspend fun matchAlertSyncAction(
    activity: MainActivity,
    firebaseUser: State<FirebaseUser?>,
) {
    // A null user, an anonymous session, or a missing or blank e-mail all count as logged out.
    val loggedIn = MainActivity.firebaseUserOf(firebaseUser)?.let {
        !it.isAnonymous && !it.email.isNullOrBlank()
    } ?: false
    // Runs on every change, so start and stop can be called repeatedly.
    if (loggedIn) {
        MatchAlertService.start(activity)
    } else {
        MatchAlertService.stop(activity)
    }
}
