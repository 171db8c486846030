/*
 * Draws one team's card on a match details screen: a header row with the logo, a two-digit rank
 * badge, the team title and the kill and win totals, then the team's participants as pills laid
 * out two per row. All display values arrive as constructor fields and are only read, and the
 * single composable is an extension on ColumnScope, so it has to be called inside a Column's
 * content. Both the badge and the title force-unwrap the nullable teamNo, so a null number throws
 * during composition.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.models.Participant

/**
 * The color field tints the rank number, the title, both totals and every player pill, so one
 * value sets the team's accent across the whole card.
 */
class MatchDetailsTeamCardContent(
    private val logoUrl: String,
    private val teamNo: Int?,
    private val color: Color,
    private val totalKills: Int,
    private val totalWin: Double,
    private val teamPlayers: List<Participant>
) {
    /**
     * Needs a ColumnScope receiver, so callers invoke it as Content() from inside a Column's
     * lambda rather than as a standalone composable.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Team header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Coil loads logoUrl into a 45dp square. Clip comes before background so the light
                // fill is rounded too, and that fill shows behind a transparent or not-yet-loaded
                // image.
                AsyncImage(
                    model = logoUrl,
                    contentDescription = "Team Logo",
                    modifier = Modifier
                        .size(45.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFFF8F9FA))
                )

                Spacer(modifier = Modifier.width(12.dp))

                Column(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFFF8F9FA))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Pads single-digit numbers to two characters, so 7 gives "07" while 12 stays
                    // "12". A null teamNo throws a NullPointerException here.
                    Text(
                        if (teamNo!! < 10) "0$teamNo" else "$teamNo",
                        color = color,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Text(
                        text = "RANK",
                        color = Color(0xFF888888),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Spacer(modifier = Modifier.width(12.dp))

                // The title shows the same number as the rank badge, so team 7 reads "TEAM 7". This
                // also throws on a null teamNo.
                Text(
                    text = "TEAM ${teamNo!!}",
                    modifier = Modifier.weight(1f),
                    color = color,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                )

                // The title's weight(1f) takes up all leftover width, which pushes this totals
                // pair to the right edge of the header.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("KILLS", color = Color(0xFF666666), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        Text("$totalKills", color = color, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                    }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("WIN", color = Color(0xFF666666), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        // toInt() truncates toward zero rather than rounding, so 1250.75 is shown
                        // as "৳1250".
                        Text("৳${totalWin.toInt()}", color = color, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
            }

            // Player list, two per row
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFFAFAFA))
                    .padding(15.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // chunked(2) splits the list into rows of at most two, so 5 players become rows of
                // 2, 2 and 1. An empty list makes no rows, but the padded background still takes
                // up space.
                teamPlayers.chunked(2).forEach { rowPlayers ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each pill sits in a weight(1f) Box, so the two players in a row share
                        // the width equally, with the 10dp gap between them.
                        rowPlayers.forEach { player ->
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                // Passes the participant and the team accent color to
                                // PlayerBadgePill.
                                PlayerBadgePill(player, color)
                            }
                        }
                        // A lone last player would stretch to the full row width. The weighted
                        // spacer fills the empty slot so that player keeps half the width, lined
                        // up with the rows above.
                        if (rowPlayers.size == 1) Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
