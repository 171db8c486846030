/*
 * Plain record for a notification with title, body and message text, an active flag, and a target
 * that defaults to "all".
 */
package com.example.data.models

data class NotificationItem(
    val key: String = "",
    val title: String = "",
    val body: String = "",
    val message: String = "",
    val active: Boolean = true,
    val target: String = "all"
)
