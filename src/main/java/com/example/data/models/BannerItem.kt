/*
 * Describes one banner entry, and every field defaults to an empty string.
 */
package com.example.data.models

data class BannerItem(
    val id: String = "",
    val img: String = "",
    val title: String = "",
    val subtitle: String = "",
    val link: String = ""
)
