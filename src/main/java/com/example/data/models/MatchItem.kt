/*
 * Plain record for one match listing: its schedule, mode and map, prize and entry amounts, seat
 * counts, status and room details, with a default for every field.
 */
package com.example.data.models

data class MatchItem(
    val dbKey: String = "",
    val categoryId: String = "",
    val title: String = "",
    val time: String = "",
    val timestamp: Long = 0L,
    val type: String = "SOLO",
    val map: String = "BERMUDA",
    val total_prize: Int = 0,
    val per_kill: Int = 0,
    val entry: Int = 0,
    val joined: Int = 0,
    val total: Int = 48,
    val status: String = "Upcoming",
    val room_id: String = "",
    val room_pass: String = "",
    val prize_desc: String = ""
)
