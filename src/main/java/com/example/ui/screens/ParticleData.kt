/*
 * Holds one particle's relative position, size, speed and color, with optional plus and ring
 * flags.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.Color

internal data class ParticleData(
    val relX: Float,
    val relY: Float,
    val size: Float,
    val speed: Float,
    val color: Color,
    val isPlus: Boolean = false,
    val isRing: Boolean = false
)
