/*
 * Defines the shared color constants as ARGB hex values, and every one of them uses a fully opaque
 * alpha byte of FF.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

/**
 * Purple40, PurpleGrey40 and Pink40 supply primary, secondary and tertiary in the app color
 * scheme.
 */
val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)

// Custom App Colors
val PrimaryIndigo = Color(0xFF3F51B5)
val PrimaryLight = Color(0xFFE8EAF6)
val PrimaryDark = Color(0xFF0D0D2B)
val SecondaryOrange = Color(0xFFFF9800)
val GoldYellow = Color(0xFFFFD700)
val SuccessGreen = Color(0xFF43A047)
val DangerRed = Color(0xFFD32F2F)
/**
 * BgColor serves as the scheme's background color.
 */
val BgColor = Color(0xFFF8F9FC)
val BkashColor = Color(0xFFE2136E)
val RocketColor = Color(0xFF8C3494)
val NagadColor = Color(0xFFF7941D)

// Dark theme colors
val AuthBgDark = Color(0xFF0A0A1A)
val CardBgDark = Color(0xFF120B29)
val PurpleAccent = Color(0xFF8B5CF6)
