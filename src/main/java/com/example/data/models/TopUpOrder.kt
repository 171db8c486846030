/*
 * Immutable top-up order record; all fields have defaults, so a no-argument constructor exists,
 * and status starts as "pending".
 */
package com.example.data.models

data class TopUpOrder(
    val id: String = "",
    val userId: String = "",
    val userName: String = "",
    val userEmail: String = "",
    val packageId: String = "",
    val packageName: String = "",
    val amount: Double = 0.0,
    val uid: String = "",
    val status: String = "pending",
    val timestamp: String = ""
)
