/*
 * Two full-screen pages with no state of their own. UpdateScreen shows the latest version from
 * AppSettings, its feature notes and an Update Now button whose action the caller supplies.
 * OfflineScreen shows an illustration and a no-connection message. Both center their children
 * vertically with a 16 dp gap.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.data.models.AppSettings
import com.example.ui.theme.BgColor
import com.example.ui.theme.PrimaryIndigo

/**
 * Feature notes appear only when update_features is not blank. The button only calls
 * onUpdateClick, so what updating does is up to the caller.
 */
@Composable
fun UpdateScreen(appSettings: AppSettings, onUpdateClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(BgColor).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
    ) {
        Text("Update Available (${appSettings.latest_version})", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        if (appSettings.update_features.isNotBlank()) {
            Text(appSettings.update_features, textAlign = TextAlign.Center)
        }
        Button(onClick = onUpdateClick, colors = ButtonDefaults.buttonColors(containerColor = PrimaryIndigo)) {
            Text("Update Now")
        }
    }
}

/**
 * Has no retry control or callback, so it stays until the caller stops showing it.
 */
@Composable
fun OfflineScreen() {
    Column(
        modifier = Modifier.fillMaxSize().background(BgColor).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
    ) {
        Image(painterResource(R.drawable.img_offline_illustration), null, Modifier.size(220.dp))
        Text("No internet connection", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}
