/*
 * Shows a match's info card followed by one card per team, built from the participants list.
 * MatchDetailsScreen and ResultDetailsScreen differ only in the title they pass to
 * MatchTeamsScreen. MatchTeamsScreen starts the view model listening for that match's
 * participants, then renders whatever the shared participants flow holds. Teams come from grouping
 * participants by teamNo, and PlayerBadgePill draws one player's name and stats.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.models.MatchItem
import com.example.data.models.Participant
import com.example.ui.theme.BgColor
import com.example.ui.theme.DangerRed
import com.example.ui.theme.PrimaryIndigo
import com.example.ui.theme.SecondaryOrange
import com.example.ui.theme.SuccessGreen
import com.example.ui.viewmodel.MainViewModel

@Composable
fun MatchDetailsScreen(viewModel: MainViewModel, match: MatchItem, onBackClick: () -> Unit) {
    MatchTeamsScreen(viewModel, match, "Match Details", onBackClick)
}

@Composable
fun ResultDetailsScreen(viewModel: MainViewModel, match: MatchItem, onBackClick: () -> Unit) {
    MatchTeamsScreen(viewModel, match, "Match Result", onBackClick)
}

@Composable
private fun MatchTeamsScreen(viewModel: MainViewModel, match: MatchItem, header: String, onBackClick: () -> Unit) {
    // Keyed on dbKey, so listening starts again only when a different match is shown, not on every
    // recomposition. Participants come from a view-model flow, not from state local to this
    // screen.
    LaunchedEffect(match.dbKey) { viewModel.listenParticipantsForMatch(match.dbKey) }
    val participants by viewModel.participants.collectAsState()
    val categories by viewModel.categories.collectAsState()
    // The logo comes from the match's category; when no category id matches, it is an empty
    // string.
    val logoUrl = categories.find { it.id == match.categoryId }?.img ?: ""
    val teamColors = listOf(PrimaryIndigo, DangerRed, SuccessGreen, SecondaryOrange)

    Column(modifier = Modifier.fillMaxSize().background(BgColor).verticalScroll(rememberScrollState())) {
        BackTitleBar(header, onBackClick)

        Card(
            modifier = Modifier.fillMaxWidth().padding(15.dp),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Column(modifier = Modifier.padding(15.dp)) {
                Text(match.title, color = Color(0xFF333333), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                // Each label is paired with its value. Money amounts are printed as stored with a
                // ৳ prefix, and the joined count reads as joined/total, such as 48/52.
                listOf(
                    "Time" to match.time, "Type" to match.type, "Map" to match.map,
                    "Total Prize" to "৳${match.total_prize}", "Per Kill" to "৳${match.per_kill}",
                    "Entry Fee" to "৳${match.entry}", "Joined" to "${match.joined}/${match.total}", "Status" to match.status
                ).forEach { (label, value) ->
                    Text("$label: $value", color = Color(0xFF555555), fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }

        // Participants are grouped by teamNo and sorted by that key. The index is the team's
        // position in this sorted order, not its team number.
        participants.groupBy { it.teamNo }.toSortedMap().entries.forEachIndexed { index, (teamNo, teamPlayers) ->
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 6.dp),
                shape = RoundedCornerShape(10.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                // Colors cycle through the four theme colors by sorted position, so the fifth team
                // reuses PrimaryIndigo and the sixth DangerRed. Team totals sum kills and win over
                // that team's players.
                val content = MatchDetailsTeamCardContent(
                    logoUrl = logoUrl,
                    teamNo = teamNo,
                    color = teamColors[index % teamColors.size],
                    totalKills = teamPlayers.sumOf { it.kills },
                    totalWin = teamPlayers.sumOf { it.win },
                    teamPlayers = teamPlayers
                )
                // Content is called with content as its receiver, inside the Card's column.
                with(content) { Content() }
            }
        }
    }
}

/**
 * Rounded pill for one player, tinted with the team color at 10 percent alpha.
 */
@Composable
fun PlayerBadgePill(player: Participant, color: Color) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(color.copy(alpha = 0.1f))
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        // A blank in-game name falls back to userName.
        Text(player.ign.ifBlank { player.userName }, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // The stats line appears only when the player has kills or winnings. Winnings are
        // truncated, so 12.9 shows as ৳12.
        if (player.kills > 0 || player.win > 0) {
            Text("Kills: ${player.kills} • Win: ৳${player.win.toInt()}", color = Color(0xFF666666), fontSize = 11.sp)
        }
    }
}
