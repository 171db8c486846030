/*
 * Decides whether a user counts as banned or deleted. It checks the user snapshot first, then
 * banned_users, then blocked_users, and reports the answer through onResult. Each later lookup is
 * a nested single-value read that starts only after the earlier check clears, so each onDataChange
 * leads to exactly one onResult call. A cancelled read at any stage reports false.
 */
package com.example.data.repository

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class CheckUserBanOrDeletedListener(
    private val onResult: (Boolean) -> Unit,
    private val repository: FirebaseRepository,
    private val uid: String
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        // A missing user node is treated like a ban, so a deleted account reports true.
        if (!snapshot.exists()) {
            onResult(true)
            return
        }
        if (repository.isUserSnapshotBanned(snapshot)) {
            onResult(true)
            return
        }
        // Not banned on the user node itself: check banned_users, then blocked_users
        repository.database.getReference("banned_users").child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(bSnap: DataSnapshot) {
                if (bSnap.exists() && safeBoolean(bSnap, true)) {
                    onResult(true)
                    return
                }
                repository.database.getReference("blocked_users").child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(blSnap: DataSnapshot) {
                        if (blSnap.exists() && safeBoolean(blSnap, true)) {
                            onResult(true)
                        } else {
                            // The chain ends with false only when neither banned_users nor
                            // blocked_users has an entry that safeBoolean accepts.
                            onResult(false)
                        }
                    }
                    override fun onCancelled(error: DatabaseError) {
                        onResult(false)
                    }
                })
            }
            override fun onCancelled(error: DatabaseError) {
                onResult(false)
            }
        })
    }
    override fun onCancelled(error: DatabaseError) {
        onResult(false)
    }
}
