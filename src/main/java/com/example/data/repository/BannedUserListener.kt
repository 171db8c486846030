/*
 * Watches the user's banned_users entry. When the snapshot exists and safeBoolean(snapshot, true)
 * returns true, it marks the repository as banned, shows the notice, clears the user data and
 * signs out.
 */
package com.example.data.repository

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class BannedUserListener(private val uid: String, private val repository: FirebaseRepository) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        if (snapshot.exists() && safeBoolean(snapshot, true)) {
            Log.w("FIREBASE_REPO", "User $uid in banned_users")
            repository._isUserBannedOrDeleted.value = true
            repository._bannedNoticeVisible.value = true
            // The user data is cleared before signOut, so observers lose the profile even if
            // signOut throws and the exception is caught.
            repository._userData.value = null
            try {
                repository.auth.signOut()
            } catch (e: Exception) {}
        }
    }
    override fun onCancelled(error: DatabaseError) {}
}
