/*
 * Shows the join form for one match and reports the chosen team size and player names back to the
 * caller. The match is looked up by key in `matches`, and its category by the match's
 * `categoryId`. The screen then shows the title, time, prize, per-player fee, the category rules
 * if any, a fixed notice, team-size buttons and name fields. Team size is hoisted: the caller owns
 * `selectedSlots` and gets requests through `onSlotsChange`, while the four names are local state.
 * A button drawn over the bottom of the scrolling column sends the first `selectedSlots` names to
 * `onConfirmJoin`, and `TeamSizeBtn` draws each team-size choice.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.models.Category
import com.example.data.models.MatchItem
import com.example.ui.theme.BgColor
import com.example.ui.theme.DangerRed
import com.example.ui.theme.PrimaryIndigo
import com.example.ui.theme.PrimaryLight
import com.example.ui.theme.SecondaryOrange

/**
 * `feePerPlayer` is shown and multiplied as given and is never read from the match. `matchType`
 * only limits which team-size buttons appear, and `selectedSlots` alone decides how many name
 * fields show and how many names are sent.
 */
@Composable
fun JoinMatchScreen(
    matchKey: String,
    matchType: String,
    feePerPlayer: Int,
    matchTitle: String,
    matches: List<MatchItem>,
    categories: List<Category>,
    selectedSlots: Int,
    onSlotsChange: (Int) -> Unit,
    onBackClick: () -> Unit,
    onConfirmJoin: (List<String>) -> Unit
) {
    // Memoize filtering of match items
    val match = remember(matches, matchKey) {
        // `find` returns the first item whose `dbKey` equals `matchKey`, or null if none does. A
        // null match is handled below by falling back to "Match Name", an empty time and a prize
        // of 0.
        matches.find { it.dbKey == matchKey }
    }

    // Memoize category matching
    val category = remember(categories, match) {
        // When `match` is null the comparison is against null, so a category is found only if some
        // id equals null. Otherwise `category` is null and the rules card is skipped. The value is
        // recomputed whenever the list or the found match changes.
        categories.find { it.id == match?.categoryId }
    }

    // These are remembered without keys, so typed names survive changes to matchKey and
    // selectedSlots. Lowering the team size hides a field but keeps its text; only the first
    // selectedSlots names reach onConfirmJoin.
    var player1 by remember { mutableStateOf("") }
    var player2 by remember { mutableStateOf("") }
    var player3 by remember { mutableStateOf("") }
    var player4 by remember { mutableStateOf("") }

    // The scroll state is kept across recompositions so the scroll position does not reset while
    // the user types.
    val scrollState = rememberScrollState()

    // Calculate max slots depending on matchType
    val maxSlots = remember(matchType) {
        // Lower-casing makes the check case-insensitive, e.g. "SQUAD" gives 4.
        val lowerType = matchType.lowercase()
        // The checks are substring tests in order, so "Duo Squad" gives 4 because "squad" is
        // tested first, "Duo" gives 2, and any other text such as "Solo" or "" gives 1. The value
        // 3 never comes out of this.
        if (lowerType.contains("squad")) 4 else if (lowerType.contains("duo")) 2 else 1
    }

    // The Box stacks its children: the scrolling Column is drawn first and the Button after it, so
    // the Button sits on top and stays fixed at the bottom while the content scrolls beneath it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BgColor)
    ) {
        // Scrollable middle content
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
        ) {
            // Top Header Bar
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .clickable { onBackClick() }
                    .padding(15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The whole header row carries the click handler, so a tap on the icon, the title
                // or the empty space all call `onBackClick`.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = Color.Black
                )
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = "Match Joining",
                    color = Color.Black,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // Match Details Card
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(15.dp),
                shape = RoundedCornerShape(10.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(2.dp)
            ) {
                // The title uses `ifBlank`, so an empty or whitespace-only `matchTitle` falls back
                // to the match's own title, and to "Match Name" when no match was found.
                Column(modifier = Modifier.padding(20.dp)) {
                    // Title: matchTitle or db title
                    Text(
                        text = matchTitle.ifBlank { match?.title ?: "Match Name" },
                        color = Color(0xFF333333),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold
                    )

                    // Time string
                    Text(
                        text = match?.time ?: "",
                        color = Color(0xFF666666),
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 4.dp, bottom = 15.dp)
                    )

                    // Row 1: Prize Info + Entry Info
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 15.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Without a match the prize reads "Win Prize: 0TK". There is no space
                        // before "TK" here, unlike the total line further down.
                        Text(
                            text = "Win Prize: ${match?.total_prize ?: 0}TK",
                            color = Color(0xFF444444),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The fee comes from the parameter, so it can differ from any fee stored
                        // on the match item.
                        Text(
                            text = "Per Player Fee: ${feePerPlayer}TK",
                            color = Color(0xFF444444),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // Warning box for Rules
                    if (category != null && category.rules.isNotBlank()) {
                        // The rules card appears only when a category was found and its rules
                        // contain some non-whitespace text.
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 15.dp),
                            shape = RoundedCornerShape(8.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFF0F4FF)),
                            border = BorderStroke(1.dp, Color(0xFFE0E8F0))
                        ) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // A null content description marks the icon as decorative,
                                    // since the "Match Rules" label beside it carries the meaning.
                                    Icon(
                                        imageVector = Icons.AutoMirrored.Filled.List,
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                        tint = DangerRed
                                    )
                                    Spacer(modifier = Modifier.width(6.dp))
                                    Text(
                                        text = "Match Rules",
                                        color = DangerRed,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                                Spacer(modifier = Modifier.height(6.dp))
                                // Inside the `if`, `category` is smart-cast to non-null, so
                                // `rules` is read without a safe call.
                                Text(
                                    text = category.rules,
                                    color = Color(0xFF444444),
                                    fontSize = 13.sp,
                                    lineHeight = 18.sp
                                )
                            }
                        }
                    }

                    // Custom Admin Note
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 15.dp),
                        shape = RoundedCornerShape(5.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        border = BorderStroke(1.dp, SecondaryOrange)
                    ) {
                        // The notice is a fixed string and does not depend on the match or its
                        // category.
                        Text(
                            text = "প্রতিটি ম্যাচ প্রায় ৫-১০ মিনিট পর্যন্ত শুরু হতে পারে। IGN অবশ্যই সঠিকভাবে ব্যবহার করবেন। ",
                            color = Color(0xFF6B7280),
                            fontSize = 13.sp,
                            modifier = Modifier.padding(12.dp),
                            lineHeight = 18.sp
                        )
                    }

                    // Team Size Select buttons row
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 15.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // `maxSlots` is always at least 1, so the Solo button is always shown. For
                        // example, `maxSlots` 2 shows Solo and Duo, and 4 shows all three buttons.
                        // The buttons only call `onSlotsChange`; the highlight moves only when the
                        // caller passes back a new `selectedSlots`.
                        if (maxSlots >= 1) {
                            TeamSizeBtn(
                                label = "Solo (1)",
                                isSelected = selectedSlots == 1,
                                onClick = { onSlotsChange(1) },
                                modifier = Modifier.weight(1f)
                            )
                        }
                        // Shown for both duo and squad types, since 4 also passes `>= 2`.
                        if (maxSlots >= 2) {
                            TeamSizeBtn(
                                label = "Duo (2)",
                                isSelected = selectedSlots == 2,
                                onClick = { onSlotsChange(2) },
                                modifier = Modifier.weight(1f)
                            )
                        }
                        // Shown only for squad types. No button requests 3 slots.
                        if (maxSlots >= 4) {
                            TeamSizeBtn(
                                label = "Squad (4)",
                                isSelected = selectedSlots == 4,
                                onClick = { onSlotsChange(4) },
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }

                    // One colour set is built here and shared by all four name fields so they look
                    // the same.
                    val textFieldColors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.Black,
                        unfocusedTextColor = Color.Black,
                        focusedContainerColor = Color(0xFFFAFAFA),
                        unfocusedContainerColor = Color(0xFFFAFAFA),
                        cursorColor = Color.Black,
                        focusedBorderColor = PrimaryIndigo,
                        unfocusedBorderColor = Color(0xFFD1D5DB),
                        focusedPlaceholderColor = Color(0xFF888888),
                        unfocusedPlaceholderColor = Color(0xFF888888)
                    )

                    // Player Slots Values
                    OutlinedTextField(
                        value = player1,
                        onValueChange = { player1 = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 10.dp),
                        textStyle = LocalTextStyle.current.copy(color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                        placeholder = { Text("Player 1 Name *", color = Color.Gray) },
                        singleLine = true,
                        shape = RoundedCornerShape(8.dp),
                        colors = textFieldColors
                    )

                    // The fields are cumulative. `selectedSlots` 1 shows field 1, 2 shows fields
                    // 1–2, and 4 shows all four. Field 1 has no condition and shows even if
                    // `selectedSlots` is 0.
                    if (selectedSlots >= 2) {
                        OutlinedTextField(
                            value = player2,
                            onValueChange = { player2 = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 10.dp),
                            textStyle = LocalTextStyle.current.copy(color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                            placeholder = { Text("Player 2 Name *", color = Color.Gray) },
                            singleLine = true,
                            shape = RoundedCornerShape(8.dp),
                            colors = textFieldColors
                        )
                    }

                    // The third field shows for `selectedSlots` 3 or 4. With the buttons above,
                    // only 4 reaches it, and then the fourth field appears too.
                    if (selectedSlots >= 3) {
                        OutlinedTextField(
                            value = player3,
                            onValueChange = { player3 = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 10.dp),
                            textStyle = LocalTextStyle.current.copy(color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                            placeholder = { Text("Player 3 Name *", color = Color.Gray) },
                            singleLine = true,
                            shape = RoundedCornerShape(8.dp),
                            colors = textFieldColors
                        )
                    }

                    // When the count drops back below 4, this field is removed but `player4` keeps
                    // its text. That text is then left out of the list sent on confirm.
                    if (selectedSlots >= 4) {
                        OutlinedTextField(
                            value = player4,
                            onValueChange = { player4 = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 10.dp),
                            textStyle = LocalTextStyle.current.copy(color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                            placeholder = { Text("Player 4 Name *", color = Color.Gray) },
                            singleLine = true,
                            shape = RoundedCornerShape(8.dp),
                            colors = textFieldColors
                        )
                    }

                    // The total below is `feePerPlayer * selectedSlots` in Int arithmetic, e.g. a
                    // fee of 25 with `selectedSlots` 4 gives "Total Entry Fee: 100 TK".
                    Spacer(modifier = Modifier.height(10.dp))

                    // Total Entry amount display
                    Text(
                        text = "Total Entry Fee: ${feePerPlayer * selectedSlots} TK",
                        modifier = Modifier.fillMaxWidth(),
                        color = DangerRed,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center
                    )
                }
            }

            // The Button overlay takes 55dp of height plus 20dp of padding on each side, 95dp in
            // all. This 100dp spacer lets the total line scroll clear of it instead of staying
            // hidden underneath.
            Spacer(modifier = Modifier.height(100.dp))
        }

        // Action Button Overlay
        Button(
            onClick = {
                onConfirmJoin(listOf(player1, player2, player3, player4).take(selectedSlots))
            },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(20.dp)
                .fillMaxWidth()
                .height(55.dp),
            shape = RoundedCornerShape(30.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF5E35B1))
        ) {
            // The click handler above sends `listOf(player1..player4).take(selectedSlots)`. With
            // names A, B, C, D and `selectedSlots` 2 it sends [A, B], and any value of 4 or more
            // sends all four. Names go out exactly as typed, with no trimming or emptiness check
            // here. A negative `selectedSlots` would make `take` throw `IllegalArgumentException`.
            Text(
                text = "🚀 Play Battle",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}

/**
 * Holds no state of its own: `isSelected` picks the background, border and text colour, and a tap
 * only calls `onClick`. The parent passes a weighted modifier, so the visible buttons share the
 * row width equally.
 */
@Composable
private fun TeamSizeBtn(
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The shape is clipped before the background so the fill is drawn with rounded corners. The
    // unselected border is transparent but keeps the same 2dp width, so selecting a button changes
    // only its colours and not its layout. `clickable` comes before the padding, so the padded
    // area is part of the tap target.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (isSelected) PrimaryLight else Color(0xFFF0F2F5))
            .border(
                width = 2.dp,
                color = if (isSelected) PrimaryIndigo else Color.Transparent,
                shape = RoundedCornerShape(8.dp)
            )
            .clickable { onClick() }
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        // The label is passed in as given, e.g. "Duo (2)", so the number shown and the value sent
        // to `onSlotsChange` are set separately by the caller.
        Text(
            text = label,
            color = if (isSelected) PrimaryIndigo else Color(0xFF555555),
            fontSize = 13.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}
