/*
 * Renders the profile tab and the developer page. ProfileScreen shows the avatar, name, email and
 * the shared WalletBalances cards, then a column of ProfileRow entries. Most rows push an
 * AppScreen through onNavigate. Support leaves the app through an Intent built from
 * settings.support_link, and Logout only calls viewModel.logout. DeveloperScreen is fixed apart
 * from the app-name resource and the build's version name.
 */
package com.example.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.AppScreen
import com.example.BuildConfig
import com.example.R
import com.example.ui.components.AppAvatarImage
import com.example.ui.theme.BgColor
import com.example.ui.theme.DangerRed
import com.example.ui.theme.PrimaryIndigo
import com.example.ui.viewmodel.MainViewModel

/**
 * Full-width card row with a label and a trailing arrow. The click target is the inner Row, so the
 * whole card body responds to taps. The label color defaults to dark gray, and callers such as
 * Logout pass another.
 */
@Composable
private fun ProfileRow(label: String, color: Color = Color(0xFF333333), onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable { onClick() }.padding(15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(label, color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Color(0xFF999999))
        }
    }
}

@Composable
fun ProfileScreen(viewModel: MainViewModel, onNavigate: (AppScreen) -> Unit) {
    // user is null until the view model has data, and every text field below then falls back to an
    // empty string.
    val user by viewModel.userData.collectAsState()
    val settings by viewModel.appSettings.collectAsState()
    val context = LocalContext.current

    // The column scrolls and spaces each child 10 dp apart, so the rows need no margins of their
    // own.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgColor)
            .verticalScroll(rememberScrollState())
            .padding(start = 15.dp, end = 15.dp, top = 20.dp, bottom = 90.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // While user is null, both the photo URL and the initial source are empty strings. The
        // full username is what gets passed as nameInitial.
        AppAvatarImage(
            photoUrl = user?.photoUrl ?: "",
            nameInitial = user?.username ?: "",
            size = 90.dp,
            borderColor = PrimaryIndigo,
            borderStrokeWidth = 3.dp
        )
        Text(user?.username ?: "", color = Color.Black, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        Text(user?.email ?: "", color = Color(0xFF888888), fontSize = 13.sp)
        WalletBalances(viewModel)
        // Label and destination pairs keep the menu order in one list; one new pair here adds a
        // row that navigates to its screen.
        listOf(
            "Edit Profile" to AppScreen.EditProfile,
            "My Wallet" to AppScreen.Wallet,
            "Transaction History" to AppScreen.History,
            "Leaderboard" to AppScreen.Leaderboard,
            "Rules" to AppScreen.Rules,
            "Notifications" to AppScreen.Notifications,
            "Developer" to AppScreen.Developer
        ).forEach { (label, screen) -> ProfileRow(label) { onNavigate(screen) } }
        ProfileRow("Support") {
            // Opens an ACTION_VIEW intent for the configured link, so where it lands depends on
            // which app on the device handles that URI.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(settings.support_link)))
        }
        // Signing out is enough: MainActivity's redirect then shows the sign-in screen.
        ProfileRow("Logout", DangerRed) { viewModel.logout() }
    }
}

/**
 * Fixed about page; only the app-name string resource and BuildConfig.VERSION_NAME vary.
 */
@Composable
fun DeveloperScreen(onBackClick: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().background(BgColor)) {
        BackTitleBar("Developer", onBackClick)
        Column(modifier = Modifier.fillMaxWidth().padding(30.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stringResource(R.string.app_name), color = PrimaryIndigo, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(modifier = Modifier.height(6.dp))
            Text("Version ${BuildConfig.VERSION_NAME}", color = Color(0xFF888888), fontSize = 13.sp)
        }
    }
}
