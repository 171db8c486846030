/*
 * Immutable participant record; every field has a default, and teamNo starts at 1.
 */
package com.example.data.models

data class Participant(
    val key: String = "",
    val ign: String = "",
    val joinedBy: String = "",
    val teamNo: Int = 1,
    val kills: Int = 0,
    val win: Double = 0.0,
    val userName: String = "",
    val phone: String = ""
)
