// Stand-in for Firebase Realtime Database (not the real SDK).
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    /**
     * This stub never calls onCancelled; Firebase does on permission denial.
     */
    fun onCancelled(error: DatabaseError)
}

class DatabaseError(val message: String)
