/*
 * Draws a circular avatar of the given size, with a light fill and a coloured border, that shows
 * the photo at the URL cropped to the circle or, when the URL is blank, the capitalised first
 * letter of the name.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.ui.theme.PrimaryIndigo
import com.example.ui.theme.PrimaryLight

@Composable
fun AppAvatarImage(
    photoUrl: String,
    nameInitial: String,
    size: Dp,
    borderColor: Color,
    borderStrokeWidth: Dp
) {
    // Clip comes before background so the fill is round, and the border is drawn last, on top of
    // both.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(PrimaryLight)
            .border(borderStrokeWidth, borderColor, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // A whitespace-only URL also counts as blank and falls back to the initial.
        if (photoUrl.isNotBlank()) {
            AsyncImage(
                model = photoUrl,
                contentDescription = "Avatar",
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            // An empty or blank name leaves a blank letter, so "U" shows instead; font size is
            // size / 2.5, e.g. 90 dp gives 36 sp.
            Text(
                text = nameInitial.take(1).uppercase().ifBlank { "U" },
                color = PrimaryIndigo,
                fontSize = (size.value / 2.5f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
