/*
 * Draws one match as a clickable card with an info row, a joined count and action buttons, using
 * the MatchInfo and CardButton helpers. Every action is a callback, so the card changes nothing
 * itself; the caller decides what card, Join, Room, Prize and Result taps do. The normalized match
 * status decides which first button appears.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.models.MatchItem
import com.example.ui.theme.DangerRed
import com.example.ui.theme.PrimaryIndigo
import com.example.ui.theme.SecondaryOrange
import com.example.ui.theme.SuccessGreen
import java.util.Locale

/**
 * title and categoryName arrive separately from match, so the heading need not be match.title.
 */
@Composable
fun UpcomingMatchCard(
    match: MatchItem,
    categoryName: String,
    title: String,
    isJoined: Boolean,
    onCardClick: () -> Unit,
    onJoinClick: () -> Unit,
    onRoomClick: () -> Unit,
    onPrizeClick: () -> Unit,
    onResultClick: () -> Unit
) {
    // Same finished rule as MatchesScreen's filter
    val status = match.status.trim().lowercase(Locale.ROOT)
    // The status is trimmed and lowercased first. So " Completed " matches the list, and
    // "Finishing" counts through the substring test. "Result Published" matches neither, so the
    // card keeps its Join button.
    val isFinished = status in listOf("finished", "completed", "result", "ended", "done") || status.contains("finish")

    Card(
        onClick = onCardClick,
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(2.dp)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(title, color = Color(0xFF222222), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            Text("$categoryName • ${match.time}", color = Color(0xFF666666), fontSize = 12.sp)
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                MatchInfo("TYPE", match.type)
                MatchInfo("MAP", match.map)
                MatchInfo("PRIZE", "৳${match.total_prize}")
                MatchInfo("PER KILL", "৳${match.per_kill}")
                MatchInfo("ENTRY", "৳${match.entry}")
            }
            Text("${match.joined}/${match.total} Joined", color = PrimaryIndigo, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Finished matches swap Join for Result. The row always holds three buttons of
                // weight 1f, so each takes a third of the width after the 6 dp gaps.
                if (isFinished) {
                    CardButton("Result", SuccessGreen, onResultClick, Modifier.weight(1f))
                } else {
                    // A joined match shows a green Joined label but still calls onJoinClick when
                    // tapped.
                    CardButton(if (isJoined) "Joined" else "Join", if (isJoined) SuccessGreen else DangerRed, onJoinClick, Modifier.weight(1f))
                }
                CardButton("Room", PrimaryIndigo, onRoomClick, Modifier.weight(1f))
                CardButton("Prize", SecondaryOrange, onPrizeClick, Modifier.weight(1f))
            }
        }
    }
}

/**
 * Bold label over bold value. Five of these share the info row, spread out by SpaceBetween.
 */
@Composable
private fun MatchInfo(label: String, value: String) {
    Column {
        Text(label, color = Color(0xFF888888), fontSize = 9.sp, fontWeight = FontWeight.Bold)
        Text(value, color = Color(0xFF333333), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Small filled button with 4 dp content padding, so short labels fit in a third of the card width.
 */
@Composable
private fun CardButton(text: String, color: Color, onClick: () -> Unit, modifier: Modifier) {
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        contentPadding = PaddingValues(4.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color)
    ) {
        Text(text, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
