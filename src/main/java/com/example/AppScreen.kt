/*
 * Defines a closed set of screen destinations. Screens that need no input are singleton objects,
 * while those that need input are data classes holding it. Because the class is sealed, a `when`
 * over AppScreen can cover every case without an else branch.
 */
package com.example

import com.example.data.models.MatchItem

sealed class AppScreen {
    object Auth : AppScreen()
    object Splash : AppScreen()
    object Home : AppScreen()
    object Profile : AppScreen()
    object Wallet : AppScreen()
    object Leaderboard : AppScreen()
    object MyMatches : AppScreen()
    object History : AppScreen()
    object Results : AppScreen()

    object Shop : AppScreen()
    object Rules : AppScreen()
    object Notifications : AppScreen()
    object Developer : AppScreen()
    /**
     * categoryId may be null, and two instances with the same id compare equal.
     */
    data class CategoryMatches(val categoryId: String?) : AppScreen()
    object Withdraw : AppScreen()
    object AddMoney : AppScreen()
    object EditProfile : AppScreen()
    object ForgotPassword : AppScreen()
    object Update : AppScreen()
    object Offline : AppScreen()

    /**
     * Holds the whole MatchItem rather than a lookup key.
     */
    data class MatchDetails(val match: MatchItem) : AppScreen()
    data class ResultDetails(val match: MatchItem) : AppScreen()
    /**
     * Holds only plain values: a key, a type, a title and an integer fee per player.
     */
    data class JoinMatch(
        val matchKey: String,
        val matchType: String,
        val feePerPlayer: Int,
        val matchTitle: String
    ) : AppScreen()
}
