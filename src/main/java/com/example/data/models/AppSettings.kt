/*
 * Holds one immutable bundle of app-wide settings: the name, logo and notice text, three payment
 * numbers, help links, deposit and withdrawal limits, and popup, update and splash options, plus a
 * list of banners. Every property has a default, so a usable value exists even when nothing
 * overrides it.
 */
package com.example.data.models

/**
 * Because every parameter has a default, AppSettings() builds a complete value, and
 * copy(force_update = true) changes only that field while keeping the others.
 */
data class AppSettings(
    val app_name: String = "GAME CLUB ZONE",
    val app_logo: String = "https://i.ibb.co/example/logo.png",
    val notice: String = "Welcome to GAME CLUB ZONE! Join matches and win big prizes.",
    
    val bkash_number: String = "01700000000",
    val nagad_number: String = "01800000000",
    val rocket_number: String = "01900000000",
    
    val how_to_add_money_link: String = "",
    val how_to_get_room_id_link: String = "",
    val how_to_play_link: String = "",
    val support_link: String = "https://t.me/support_example",
    val shop_link: String = "",
    
    val min_deposit: Double = 30.0,
    val max_deposit: Double = 50000.0,
    val min_withdraw: Double = 50.0,
    
    val show_participants: Boolean = true,

    val show_popup: Boolean = false,
    val popup_title: String = "Notice / \u09a4\u09a5\u09cd\u09af",
    val popup_text: String = "",
    val popup_image: String = "",
    val popup_button_text: String = "OK / \u09ac\u09c1\u099d\u09c7\u099b\u09bf",
    val popup_button_link: String = "",
    
    val latest_version: String = "1.1.1",
    val apk_link: String = "",
    val force_update: Boolean = false,
    val update_features: String = "",
    
    val show_splash: Boolean = true,
    val splash_duration: Long = 3500L,
    
    val banners: List<BannerItem> = emptyList()
)
