/*
 * Holds pieces of a forgot-password confirmation as top-level composable lambdas, so a screen can
 * pass them into slot parameters without declaring them inline. Each one only draws a Text with
 * fixed strings, colors and sizes, and none holds state, so they can be used in any order or more
 * than once.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.example.ui.theme.PrimaryIndigo

/**
 * Fills the width so TextAlign.Center centers the title across the parent, not within a box sized
 * to the text.
 */
val emailSentLambda: @Composable (() -> Unit) = {
    Text(
        text = "Email Sent!",
        modifier = Modifier.fillMaxWidth(),
        color = PrimaryIndigo,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}

val instructionsLambda: @Composable (() -> Unit) = {
    Text(
        text = "আপনার gmail এ যান, সেখানে primary বা spam ফোল্ডারে যান। সেখানে একটা লিংক দেখতে পারবেন। সেখান থেকে password change করে লগিন করতে পারবেন।",
        color = Color(0xFF444444),
        fontSize = 15.sp,
        textAlign = TextAlign.Center
    )
}

/**
 * The RowScope receiver matches the content slot type of a Material3 Button, so this can be passed
 * directly as its content.
 */
val buttonOkLambda: @Composable (RowScope.() -> Unit) = {
    Text("OK", color = Color.White, fontWeight = FontWeight.Bold)
}

val emailAddressLambda: @Composable (() -> Unit) = {
    Text("example@gmail.com", color = Color(0xFF475569))
}
