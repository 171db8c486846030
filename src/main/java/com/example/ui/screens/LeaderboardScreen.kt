/*
 * Builds the leaderboard screen. Users are sorted by winnings, highest first. The top three go on
 * a podium, ranks 4 to 20 appear as cards, and when a current user is given, a bar pinned to the
 * bottom shows that user's rank in the whole sorted list. currentFilter only decides which tab is
 * highlighted, and a tab tap only reports its label through onFilterSelected, so the caller must
 * pass an allUsers list that already matches the filter. The derived lists are remembered against
 * their inputs, so sorting and slicing run again only when those inputs change. PodiumItem draws
 * each of the three podium slots.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.models.UserData
import com.example.ui.components.AppAvatarImage
import com.example.ui.theme.DangerRed
import com.example.ui.theme.GoldYellow

/**
 * Stateless screen: all data and both actions come from the caller, and nothing here changes
 * allUsers or currentUser. Recomposing with a new allUsers re-sorts the list, and the podium, card
 * list and bottom rank all update from it.
 */
@Composable
fun LeaderboardScreen(
    allUsers: List<UserData>,
    currentUser: UserData?,
    currentFilter: String,
    onFilterSelected: (String) -> Unit,
    onBackClick: () -> Unit
) {
    // sortedByDescending is stable, so users with equal winning keep their order from allUsers,
    // and that order breaks ties in rank. Because of the remember key, the sort runs again only
    // when allUsers changes, not on every recomposition.
    val sortedUsers = remember(allUsers) {
        allUsers.sortedByDescending { it.winning }
    }

    // take(3) returns fewer items when there are fewer users; for example, two users give a list
    // of size 2, and the podium code checks that size before indexing.
    val top3 = remember(sortedUsers) { sortedUsers.take(3) }
    val restUsers = remember(sortedUsers) {
        // subList(3, min(size, 20)) covers sorted indices 3 to 19, which are ranks 4 to 20. With
        // 25 users this gives 17 rows, and with 5 users only ranks 4 and 5. The size > 3 guard
        // matters because with fewer than three users the end index would fall below 3 and subList
        // would throw.
        if (sortedUsers.size > 3) sortedUsers.subList(3, minOf(sortedUsers.size, 20)) else emptyList()
    }

    // Gives -1 when currentUser is null or their uid is not in the list. The index covers the
    // whole sorted list, not just the first 20, so the bottom bar can show a rank such as 35 that
    // has no card in the list.
    val currentUserRankIndex = remember(sortedUsers, currentUser) {
        sortedUsers.indexOfFirst { currentUser != null && it.uid == currentUser.uid }
    }

    // An outer Box rather than a plain Column, so the bottom rank bar can be drawn on top of the
    // scrolling content and aligned to the bottom edge.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFFF4F6F9))) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .clickable { onBackClick() }
                    .padding(15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The whole header row calls onBackClick, so a tap on the title also navigates
                // back; the icon needs no click handler of its own.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.Black)
                Spacer(modifier = Modifier.width(10.dp))
                Text("Leaderboard", color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }

            // Filter Segment Tabs
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp, vertical = 10.dp),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                border = BorderStroke(1.dp, Color(0xFFEEEEEE))
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(5.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Each label is compared to currentFilter as an exact string, and that same
                    // string goes to onFilterSelected. A currentFilter that differs in case or
                    // spelling leaves no tab highlighted.
                    listOf("Weekly", "Monthly", "All-Time").forEach { filter ->
                        val isSelected = currentFilter == filter
                        // weight(1f) gives each of the three tabs an equal share of the row width,
                        // whatever the label length.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (isSelected) DangerRed else Color.Transparent)
                                .clickable { onFilterSelected(filter) }
                                .padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = filter,
                                color = if (isSelected) Color.White else Color(0xFF666666),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }

            // The 80dp bottom padding appears only when the pinned bar is shown, so the last cards
            // can scroll clear of the bar instead of sitting under it.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(bottom = if (currentUser != null) 80.dp else 0.dp),
                contentPadding = PaddingValues(bottom = 20.dp),
            ) {
                // 1. Podium Section
                item {
                    // With no users the podium item still exists but draws nothing, and the list
                    // starts straight at the rank header.
                    if (top3.isNotEmpty()) {
                        // The children are placed in the order second, first, third, so the winner
                        // sits in the middle. An 80dp Spacer takes the place of a missing second
                        // or third user, so with a single user the winner stays centred.
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 25.dp),
                            horizontalArrangement = Arrangement.SpaceAround,
                            verticalAlignment = Alignment.Bottom
                        ) {
                            // #2 User
                            if (top3.size >= 2) {
                                PodiumItem(user = top3[1], rank = 2, avatarSize = 80.dp, borderColor = Color(0xFFC0C0C0))
                            } else {
                                Spacer(modifier = Modifier.width(80.dp))
                            }

                            // #1 User
                            if (top3.isNotEmpty()) {
                                PodiumItem(user = top3[0], rank = 1, avatarSize = 100.dp, borderColor = GoldYellow, isFirst = true)
                            }

                            // #3 User
                            if (top3.size >= 3) {
                                PodiumItem(user = top3[2], rank = 3, avatarSize = 80.dp, borderColor = Color(0xFFCD7F32))
                            } else {
                                Spacer(modifier = Modifier.width(80.dp))
                            }
                        }
                    }
                }

                // 2. Ranked list (ranks 4 to 20)
                item {
                    Box(
                        modifier = Modifier.fillMaxWidth().background(Color(0xFFF8FAF9)).padding(horizontal = 15.dp, vertical = 10.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // This header is drawn in every case, including when restUsers is empty
                        // and no user ranks below third.
                        Text("Header Rank", color = Color(0xFF8895A7), fontWeight = FontWeight.Bold, fontSize = 12.sp)
                    }
                }

                // index counts from 0 within restUsers, and restUsers starts at sorted index 3, so
                // adding 4 gives the true rank. Index 0 becomes rank 4, and index 16 becomes rank
                // 20.
                itemsIndexed(restUsers) { index, user ->
                    val rank = index + 4
                    
                    // The border turns DangerRed when the row's uid matches the current user's
                    // uid. The "(You)" label further down uses the same check.
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 5.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        border = BorderStroke(1.dp, if (user.uid == currentUser?.uid) DangerRed else Color(0xFFEAF0F6))
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = rank.toString(),
                                modifier = Modifier.width(45.dp),
                                color = Color(0xFF637084),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                            
                            // User Avatar
                            Box(
                                modifier = Modifier
                                    .size(42.dp)
                                    .clip(CircleShape)
                                    .background(Color(0xFFF1F5F9))
                                    .border(1.5.dp, Color(0xFFE2E8F0), CircleShape)
                                    .clickable { },
                                contentAlignment = Alignment.Center
                            ) {
                                // The outer Box draws the circle and border, so the avatar is
                                // drawn with a transparent border of zero width to avoid drawing a
                                // second ring.
                                AppAvatarImage(
                                    photoUrl = user.photoUrl,
                                    nameInitial = user.username,
                                    size = 42.dp,
                                    borderColor = Color.Transparent,
                                    borderStrokeWidth = 0.dp
                                )
                            }

                            Spacer(modifier = Modifier.width(12.dp))
                            
                            // Name info
                            Column(modifier = Modifier.weight(1f)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        text = user.username.ifBlank { "Unknown" },
                                        color = Color(0xFF1E40AF),
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // The same uid comparison as the card border, so the
                                    // highlighted border and the "(You)" tag always show up on the
                                    // same row.
                                    if (user.uid == currentUser?.uid) {
                                        Spacer(modifier = Modifier.width(4.dp))
                                        Text("(You)", color = DangerRed, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                    }
                                }
                                // The thresholds are checked from highest to lowest and the first
                                // match wins. A winning of 2000 gives Battle Expert, 750 gives Pro
                                // Gamer, 100 gives Rising Star, and 99 falls through to Novice
                                // Player.
                                val displayTitle = when {
                                    user.winning >= 2000 -> "Battle Expert"
                                    user.winning >= 500 -> "Pro Gamer"
                                    user.winning >= 100 -> "Rising Star"
                                    else -> "Novice Player"
                                }
                                Text(
                                    text = "${user.totalMatches} Matches • $displayTitle",
                                    color = Color(0xFF717E8E),
                                    fontSize = 10.sp
                                )
                            }

                            // Earnings Info
                            Column(horizontalAlignment = Alignment.End) {
                                // toInt drops any fractional part of winning before display, so a
                                // fraction never shows in the amount. The podium and the bottom
                                // bar format earnings the same way.
                                Text(
                                    text = "৳${user.winning.toInt()}",
                                    color = DangerRed,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                // A fixed caption under the amount; the End alignment of the
                                // column right-aligns both lines against the card edge.
                                Text("Earnings", color = Color(0xFF93A2B7), fontSize = 8.sp)
                            }
                        }
                    }
                }
            }
        }

        // 3. Overlay Sticky Rank Bar at the bottom full length
        if (currentUser != null) {
            // The index starts at 0, so 1 is added for display; for example, index 0 shows as rank
            // 1. When the user is not found in the sorted list, a dash is shown instead.
            val userRankText = if (currentUserRankIndex != -1) (currentUserRankIndex + 1).toString() else "-"
            // Declared after the Column inside the same Box, so it draws on top of the list.
            // BottomCenter keeps it pinned to the bottom while the list scrolls.
            Surface(
                modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter),
                color = Color.White,
                shadowElevation = 12.dp
            ) {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(15.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF8E1)),
                    border = BorderStroke(1.dp, Color(0xFFFFE082))
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = userRankText,
                            modifier = Modifier.width(30.dp),
                            color = Color(0xFFF59E0B),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.ExtraBold,
                            textAlign = TextAlign.Center
                        )
                        
                        Box(
                            modifier = Modifier
                                .size(42.dp)
                                .clip(CircleShape)
                                .background(Color(0xFFFEF3C7))
                                .border(2.dp, Color(0xFFFDE68A), CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            // Shows the first character of the username in upper case, or "U" when
                            // the name is blank. This bar uses a text initial instead of the
                            // AppAvatarImage used in the list rows.
                            Text(
                                text = currentUser.username.takeIf { it.isNotBlank() }?.take(1)?.uppercase() ?: "U",
                                color = Color(0xFFD97706),
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }

                        Spacer(modifier = Modifier.width(12.dp))
                        
                        Column(modifier = Modifier.weight(1f)) {
                            Text("You", color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                            // Reads totalMatches from currentUser as passed in, not from the
                            // matching entry in allUsers, so the two can differ if the caller
                            // supplies different objects.
                            Text("${currentUser.totalMatches} Matches Played", color = Color(0xFF888888), fontSize = 11.sp)
                        }

                        Text(
                            text = "৳${currentUser.winning.toInt()}",
                            color = DangerRed,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one podium slot in a 100dp-wide column: an optional crown, the avatar with a round rank
 * badge across its bottom edge, then name, match count and earnings. avatarSize and borderColor
 * are set per rank by LeaderboardScreen, and isFirst enlarges the badge and adds the crown.
 */
@Composable
private fun PodiumItem(
    user: UserData,
    rank: Int,
    avatarSize: Dp,
    borderColor: Color,
    isFirst: Boolean = false
) {
    Column(
        modifier = Modifier.width(100.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Top decoration Crown for First Place
        if (isFirst) {
            // Drawn only for first place, so the first column is taller. The parent Row uses
            // bottom alignment, so the extra height pushes the winner upward instead of shifting
            // the names out of line.
            Icon(
                Icons.Filled.EmojiEvents,
                contentDescription = "Crown",
                modifier = Modifier.size(30.dp).offset(y = (-5).dp),
                tint = GoldYellow
            )
        }

        // Rank Badge over Avatar
        Box(
            modifier = Modifier.size(avatarSize + 10.dp),
            contentAlignment = Alignment.Center
        ) {
            // Central Avatar
            AppAvatarImage(
                photoUrl = user.photoUrl,
                nameInitial = user.username,
                size = avatarSize,
                borderColor = borderColor,
                borderStrokeWidth = 3.dp
            )

            // Rank tag at the bottom
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .offset(y = 12.dp)
                    .size(if (isFirst) 34.dp else 28.dp)
                    .clip(CircleShape)
                    .background(borderColor)
                    .border(2.dp, Color.White, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // A larger font and badge for first place, so "#1" stands out from the 28dp badges
                // of second and third place.
                Text(
                    text = "#$rank",
                    color = Color.White,
                    fontSize = if (isFirst) 15.sp else 12.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }

        // The rank badge is shifted 12dp below the bottom of the avatar box, so this 20dp gap
        // keeps the badge from overlapping the name text beneath it.
        Spacer(modifier = Modifier.height(20.dp))
        
        // Name
        Text(
            text = user.username.ifBlank { "Unknown" },
            color = Color(0xFF333333),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The name above is limited to one line with an ellipsis, so long usernames cannot widen
        // the fixed 100dp column or push this line and the earnings out of line with the other
        // podium slots.
        Text(
            text = "${user.totalMatches} Matches",
            color = Color(0xFF777777),
            fontSize = 11.sp
        )

        // Earnings
        Text(
            text = "৳${user.winning.toInt()}",
            color = DangerRed,
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}
