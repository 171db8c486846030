package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** A card's outline of the given width and colour. */
fun CardBorder(width: Dp, color: Color) = BorderStroke(width, color)
