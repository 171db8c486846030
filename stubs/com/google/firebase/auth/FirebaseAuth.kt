// Stand-in for Firebase Auth (not the real SDK): e-mail/password accounts kept in memory.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import java.util.UUID

class AuthResult(val user: FirebaseUser?)

class AuthCredential internal constructor(internal val email: String, internal val password: String)

object EmailAuthProvider {
    @JvmStatic fun getCredential(email: String, password: String) = AuthCredential(email, password)
}

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    val isAnonymous = false

    fun reauthenticate(credential: AuthCredential): Task<Void?> =
        if (FirebaseAuth.getInstance().passwords[email ?: ""] == credential.password && credential.email == email) Task<Void?>().finish(null)
        else Task<Void?>().finish(null, Exception(WRONG_PASSWORD))

    /**
     * Accepts any password, unlike Firebase Auth, which rejects weak ones and may require a recent
     * sign-in.
     */
    fun updatePassword(password: String): Task<Void?> {
        FirebaseAuth.getInstance().passwords[email ?: ""] = password
        return Task<Void?>().finish(null)
    }
}

private const val WRONG_PASSWORD = "The password is invalid or the user does not have a password."

class FirebaseAuth private constructor() {
    fun interface AuthStateListener { fun onAuthStateChanged(auth: FirebaseAuth) }

    internal val passwords = mutableMapOf<String, String>()
    private val users = mutableMapOf<String, FirebaseUser>()
    private val listeners = mutableListOf<AuthStateListener>()
    /** E-mails that a password reset was sent to. */
    val passwordResetEmails = mutableListOf<String>()

    var currentUser: FirebaseUser? = null
        private set

    private fun setUser(user: FirebaseUser?) {
        if (user === currentUser) return
        currentUser = user
        listeners.toList().forEach { l -> Handler(Looper.getMainLooper()).post { if (l in listeners) l.onAuthStateChanged(this) } }
    }

    /**
     * No check of password length or e-mail format here, unlike Firebase Auth, which rejects
     * passwords under six characters and malformed addresses.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        // Failures are plain Exceptions here, not Firebase Auth's FirebaseAuthException
        // subclasses.
        if (email in users) return Task<AuthResult>().finish(null, Exception("The email address is already in use by another account."))
        val user = FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28), email)
        users[email] = user
        passwords[email] = password
        setUser(user)
        return Task<AuthResult>().finish(AuthResult(user))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val user = users[email]
            ?: return Task<AuthResult>().finish(null, Exception("There is no user record corresponding to this identifier. The user may have been deleted."))
        if (passwords[email] != password) return Task<AuthResult>().finish(null, Exception(WRONG_PASSWORD))
        setUser(user)
        return Task<AuthResult>().finish(AuthResult(user))
    }

    fun signOut() = setUser(null)

    fun sendPasswordResetEmail(email: String): Task<Void?> {
        if (email !in users) return Task<Void?>().finish(null, Exception("There is no user record corresponding to this identifier. The user may have been deleted."))
        passwordResetEmails += email
        return Task<Void?>().finish(null)
    }

    fun addAuthStateListener(l: AuthStateListener) {
        listeners += l
        Handler(Looper.getMainLooper()).post { if (l in listeners) l.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(l: AuthStateListener) { listeners -= l }

    companion object {
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic fun getInstance(): FirebaseAuth = shared

        /** Tests only: drops all accounts, listeners, recorded resets and the signed-in user. */
        fun resetForTesting() = shared.run { passwords.clear(); users.clear(); listeners.clear(); passwordResetEmails.clear(); currentUser = null }
    }
}
