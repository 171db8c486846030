package com.example.data.models

/**
 * A user node (users/{uid}); every field has a default, like the other models.
 */
data class UserData(
    val uid: String = "",
    val username: String = "",
    val email: String = "",
    val phone: String = "",
    val photoUrl: String = "",
    val deposit: Double = 0.0,
    val winning: Double = 0.0,
    val totalMatches: Int = 0
)
