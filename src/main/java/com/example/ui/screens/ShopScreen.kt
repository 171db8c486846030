/*
 * Draws a shop screen with two tabs, switched by a local string state that is set only by taps on
 * the segmented header. The top-up tab shows the caller's balance and a lazy list of packages.
 * Each package card sends its Buy tap back through onBuyPackage with that card's package. The
 * history tab narrows the caller's transactions to entries whose type contains "Top-Up" and lists
 * them, or shows a placeholder message when none match. All data comes in as parameters, and the
 * screen never changes it.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.models.TopUpPackage
import com.example.data.models.TransactionItem
import com.example.ui.theme.SuccessGreen

/**
 * The only state kept here is the selected tab. The caller supplies the balance, packages and
 * transactions and decides what a purchase does, so the screen redraws whenever the caller passes
 * new lists.
 */
@Composable
fun ShopScreen(
    winningBalance: Double,
    topUpPackages: List<TopUpPackage>,
    transactions: List<TransactionItem>,
    onBuyPackage: (TopUpPackage) -> Unit
) {
    // The code only ever assigns "topup" or "history". Because this uses remember rather than
    // rememberSaveable, the selection survives recomposition but goes back to "topup" when the
    // activity is recreated, for example on rotation.
    var activeTab by remember { mutableStateOf("topup") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF8F9FA))
            .padding(15.dp)
    ) {
        // Segmented Toggle View
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            border = BorderStroke(1.dp, Color(0xFFDDDDDD))
        ) {
            // Both boxes have weight 1f, so each tab takes exactly half the card's width whatever
            // its label length.
            Row(modifier = Modifier.fillMaxWidth()) {
                // Modifier order matters here. Because background and clickable come before
                // padding, the purple highlight and the tap target cover the whole half, including
                // the 12 dp vertical padding, not just the text.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .background(if (activeTab == "topup") Color(0xFF9C27B0) else Color.White)
                        .clickable { activeTab = "topup" }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "Top up",
                        color = if (activeTab == "topup") Color.White else Color(0xFF333333),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .background(if (activeTab == "history") Color(0xFF9C27B0) else Color.White)
                        .clickable { activeTab = "history" }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "History",
                        color = if (activeTab == "history") Color.White else Color(0xFF333333),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(15.dp))

        // Any tab value other than "topup" falls into the else branch and shows history.
        if (activeTab == "topup") {
            // Tab title banner
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                border = BorderStroke(1.dp, Color(0xFFDDDDDD))
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(15.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Coil loads the banner image asynchronously. Clipping before background
                    // rounds the black fill, and the 2 dp padding after it leaves a thin black
                    // frame around the loaded picture. A null contentDescription makes
                    // accessibility services skip the image.
                    AsyncImage(
                        model = "https://i.ibb.co/GfpNJ883/1000475140.png",
                        contentDescription = null,
                        modifier = Modifier
                            .size(50.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.Black)
                            .padding(2.dp)
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text("FF Uid Top up", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = Color.Black)
                        Text("Free Fire Uid/Top up", fontSize = 12.sp, color = Color(0xFF888888))
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // toInt() truncates toward zero rather than rounding, so a balance of
                        // 149.99 shows as ৳149.
                        Text("৳${winningBalance.toInt()}", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, color = SuccessGreen)
                        Text("Available Balance", fontSize = 10.sp, color = Color(0xFF999999))
                    }
                }
            }

            Spacer(modifier = Modifier.height(15.dp))

            // Packages List
            LazyColumn(
                contentPadding = PaddingValues(bottom = 90.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // No key is given, so items are tracked by position. Each lambda captures its own
                // pkg, so a Buy tap reports the package of the card that was pressed.
                items(topUpPackages) { pkg ->
                    ShopPackageCard(pkg, onBuy = { onBuyPackage(pkg) })
                }
            }
        } else {
            // History view
            val topUpHistory = transactions.filter { it.type.contains("Top-Up") }
            // The filter runs again on every recomposition of this branch. contains is
            // case-sensitive, so a type such as "top-up" is left out, while any type with "Top-Up"
            // anywhere in it, such as "Wallet Top-Up Refund", is kept.
            if (topUpHistory.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(30.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("No top-up history found.", color = Color(0xFF999999), fontSize = 14.sp)
                }
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(bottom = 90.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Matching transactions keep their original order from the caller's list, and
                    // each one is drawn by TransactionHistoryItem.
                    items(topUpHistory) { transaction ->
                        TransactionHistoryItem(transaction)
                    }
                }
            }
        }
    }
}

/**
 * Only name and price are read from pkg. The icon, subtitle and "In Stock" badge are the same for
 * every package.
 */
@Composable
private fun ShopPackageCard(pkg: TopUpPackage, onBuy: () -> Unit) {
    // The same icon URL is used for every card, whatever the package.
    val diamondUrl = "https://i.ibb.co/tTPF9mbx/1000475135.png"
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        border = BorderStroke(1.dp, Color(0xFFEEEEEE))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Item Icon
            AsyncImage(
                model = diamondUrl,
                contentDescription = null,
                modifier = Modifier.size(50.dp)
            )

            Spacer(modifier = Modifier.width(15.dp))

            // Details
            Column(modifier = Modifier.weight(1f)) {
                Text(pkg.name, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF111111))
                Text("Uid/Top up", fontSize = 12.sp, color = Color(0xFF777777))
                // The top padding comes before clip, so it adds a gap above the badge rather than
                // inside it. The padding after the background sizes the green pill around the
                // label.
                Box(
                    modifier = Modifier
                        .padding(top = 5.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(SuccessGreen)
                        .padding(horizontal = 10.dp, vertical = 3.dp)
                ) {
                    Text("In Stock", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold)
                }
            }

            // Price and Button
            Column(horizontalAlignment = Alignment.End) {
                // The price is truncated the same way as the balance, so a price of 99.5 shows as
                // ৳99.
                Text("৳${pkg.price.toInt()}", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF1976D2))
                Spacer(modifier = Modifier.height(8.dp))
                // The card does not compare the price with the balance. Every tap is passed
                // straight to onBuy, and what a purchase does is left to the caller's
                // onBuyPackage.
                Button(
                    onClick = onBuy,
                    shape = RoundedCornerShape(20.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF7E57C2)),
                    contentPadding = PaddingValues(horizontal = 18.dp, vertical = 6.dp)
                ) {
                    Text("Buy")
                }
            }
        }
    }
}
