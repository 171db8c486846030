/*
 * Renders one transaction as a card. TransactionHistoryItem lowercases the type and picks a
 * sidebar colour and icon from the first substring that matches. It passes these, with the
 * transaction, to HistoryItemContent, whose Content draws a row inside the card's column. The row
 * has the coloured bar, then a text column with type, date and optional amount, UID and TrxID
 * lines, then a status badge coloured by the lowercased status.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.models.TransactionItem
import com.example.ui.theme.DangerRed
import com.example.ui.theme.GoldYellow
import com.example.ui.theme.PrimaryIndigo
import com.example.ui.theme.SuccessGreen

/**
 * Holds the precomputed colour, icon and transaction so that Content can be called from inside the
 * card's Column without passing parameters.
 */
private class HistoryItemContent(
    private val borderColor: Color,
    private val item: TransactionItem,
    private val icon: String
) {
    @Composable
    fun ColumnScope.Content() {
        // IntrinsicSize.Min sizes the row to its tallest child, which gives the sidebar's
        // fillMaxHeight a bounded height to fill.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .padding(15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Colored sidebar
            Box(
                modifier = Modifier
                    .width(5.dp)
                    .fillMaxHeight()
                    .background(borderColor)
            )

            Spacer(modifier = Modifier.width(10.dp))

            // weight(1f) gives the text column all width left after the bar and spacer, pushing
            // the status badge to the row's right end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "$icon ${item.type}",
                    color = Color(0xFF333333),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = item.date,
                    color = Color(0xFF888888),
                    fontSize = 11.sp,
                    modifier = Modifier.padding(top = 2.dp)
                )
                
                // Only strictly positive amounts are shown. toInt truncates the fraction, so
                // 150.75 prints as 150, while zero or negative amounts hide the line.
                if (item.amount > 0.0) {
                    Text(
                        text = "\u09F3${item.amount.toInt()}",
                        color = Color.Black,
                        fontWeight = FontWeight.Bold,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
                
                // Display UID if available
                if (item.uid.isNotBlank()) {
                    // isNotBlank also hides the line for whitespace-only values, not just empty
                    // ones.
                    Text(
                        text = "UID: ${item.uid}",
                        color = Color(0xFF999999),
                        fontSize = 10.sp,
                    )
                }
                
                // Display Transaction ID if available
                if (item.txID.isNotBlank()) {
                    Text(
                        text = "TrxID: ${item.txID}",
                        color = Color(0xFF999999),
                        fontSize = 10.sp,
                    )
                }
            }

            // Status badge
            val statusColor = when (item.status.lowercase()) {
                "success" -> SuccessGreen
                "failed", "rejected" -> DangerRed
                "approved" -> SuccessGreen
                else -> Color(0xFFFFB300)
            }
            // statusColor is chosen on the lowercased status, so "Failed" and "REJECTED" both map
            // to DangerRed. Any unlisted status, such as "pending", falls to the else colour.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(statusColor)
                    .padding(horizontal = 8.dp, vertical = 2.dp)
            ) {
                // The badge shows the status in its original casing; only the colour lookup is
                // case-insensitive.
                Text(
                    text = item.status,
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * One transaction as a card; the sidebar colour and icon follow the transaction's type.
 */
@Composable
fun TransactionHistoryItem(transaction: TransactionItem) {
    // Lowercasing makes the substring checks below case-insensitive.
    val type = transaction.type.lowercase()
    // Branches are tried in order and the first substring hit wins. For example, "Match Win"
    // contains both "win" and "match", but the "win" branch comes first, so it gets GoldYellow.
    val (color, icon) = when {
        "withdraw" in type -> DangerRed to "\uD83D\uDCB8"
        "top" in type -> Color(0xFF9C27B0) to "\uD83D\uDC8E"
        "add" in type || "deposit" in type -> SuccessGreen to "\uD83D\uDCB0"
        "win" in type || "prize" in type -> GoldYellow to "\uD83C\uDFC6"
        "match" in type || "join" in type -> PrimaryIndigo to "\uD83C\uDFAE"
        else -> Color(0xFF888888) to "\uD83D\uDCC4"
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column {
            // with() makes this new HistoryItemContent a receiver, so Content resolves against the
            // Column's ColumnScope.
            with(HistoryItemContent(color, transaction, icon)) { Content() }
        }
    }
}
