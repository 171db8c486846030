/*
 * Holds the wallet pages plus pieces other screens reuse. BackTitleBar, WalletBalanceCard and
 * WalletBalances are internal building blocks used by the profile, match-detail and wallet pages,
 * and WalletBalances reads userData from MainViewModel. WalletScreen links to the add-money,
 * withdraw and history pages through onNavigate. WithdrawScreen keeps its form in local state and
 * submits through requestWithdraw. HistoryScreen and NotificationsScreen list view-model flows.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.AppScreen
import com.example.ui.theme.BgColor
import com.example.ui.theme.PrimaryIndigo
import com.example.ui.theme.SuccessGreen
import com.example.ui.viewmodel.MainViewModel

/** Back-arrow title bar shared by the screens that return to another. */
@Composable
internal fun BackTitleBar(title: String, onBackClick: () -> Unit) {
    // The whole bar, not just the arrow icon, is the tap target for going back.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable { onBackClick() }
            .padding(15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.Black)
        Spacer(modifier = Modifier.width(10.dp))
        Text(title, color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The amount is truncated toward zero for display, so 99.99 shows as ৳99 and -5.5 as ৳-5.
 */
@Composable
internal fun WalletBalanceCard(label: String, amount: Double, color: Color, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(15.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("৳${amount.toInt()}", color = color, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            Text(label, color = Color(0xFF888888), fontSize = 12.sp)
        }
    }
}

/**
 * Both cards have weight 1f and split the row; a null user shows ৳0 in each.
 */
@Composable
internal fun WalletBalances(viewModel: MainViewModel) {
    val user by viewModel.userData.collectAsState()
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        WalletBalanceCard("Deposit Balance", user?.deposit ?: 0.0, PrimaryIndigo, Modifier.weight(1f))
        WalletBalanceCard("Winning Balance", user?.winning ?: 0.0, SuccessGreen, Modifier.weight(1f))
    }
}

@Composable
fun WalletScreen(viewModel: MainViewModel, onBackClick: () -> Unit, onNavigate: (AppScreen) -> Unit) {
    Column(modifier = Modifier.fillMaxSize().background(BgColor)) {
        BackTitleBar("My Wallet", onBackClick)
        Column(modifier = Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            WalletBalances(viewModel)
            // Each button only navigates and passes no balance or other data to its target screen.
            listOf("Add Money" to AppScreen.AddMoney, "Withdraw" to AppScreen.Withdraw, "History" to AppScreen.History)
                .forEach { (label, screen) ->
                    Button(
                        onClick = { onNavigate(screen) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = PrimaryIndigo)
                    ) {
                        Text(label, fontWeight = FontWeight.Bold)
                    }
                }
        }
    }
}

@Composable
fun WithdrawScreen(viewModel: MainViewModel, onBackClick: () -> Unit) {
    val settings by viewModel.appSettings.collectAsState()
    // Form state is remembered without keys. It survives recomposition but resets when the screen
    // leaves composition. The method starts as bKash.
    var method by remember { mutableStateOf("bKash") }
    var amount by remember { mutableStateOf("") }
    var number by remember { mutableStateOf("") }

    Column(modifier = Modifier.fillMaxSize().background(BgColor).verticalScroll(rememberScrollState())) {
        BackTitleBar("Withdraw", onBackClick)
        Column(modifier = Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            WalletBalances(viewModel)
            // The minimum is shown truncated, and this composable does not compare the typed
            // amount against it.
            Text("Minimum withdraw: ৳${settings.min_withdraw.toInt()}", color = Color(0xFF888888), fontSize = 12.sp)
            // The chosen method feeds both the number field's label and the withdraw request.
            PaymentMethodChips(method) { method = it }
            // The number keyboard is only a hint; the field still accepts any text, which is why
            // the amount is parsed only on submit.
            OutlinedTextField(
                value = amount,
                onValueChange = { amount = it },
                label = { Text("Amount") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth()
            )
            // Surrounding spaces in the number are trimmed when the request is sent.
            OutlinedTextField(
                value = number,
                onValueChange = { number = it },
                label = { Text("$method Number") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth()
            )
            // An unreadable amount is sent as 0, which the minimum check then refuses.
            Button(
                onClick = {
                    viewModel.requestWithdraw(amount.toDoubleOrNull() ?: 0.0, number.trim(), method) { ok ->
                        if (ok) onBackClick()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = SuccessGreen)
            ) {
                // The screen closes only when the callback reports ok. On failure the typed values
                // stay for another try.
                Text("Submit Withdraw", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * An empty list shows a message above an empty LazyColumn. TransactionHistoryItem draws each row.
 */
@Composable
fun HistoryScreen(viewModel: MainViewModel, onBackClick: () -> Unit) {
    val transactions by viewModel.transactions.collectAsState()
    Column(modifier = Modifier.fillMaxSize().background(BgColor)) {
        BackTitleBar("Transaction History", onBackClick)
        if (transactions.isEmpty()) {
            Text("No transactions yet.", color = Color(0xFF999999), fontSize = 14.sp, modifier = Modifier.padding(30.dp))
        }
        LazyColumn(contentPadding = PaddingValues(15.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(transactions) { TransactionHistoryItem(it) }
        }
    }
}

@Composable
fun NotificationsScreen(viewModel: MainViewModel, onBackClick: () -> Unit) {
    // The effect below is keyed on the list value, so it runs on entry and again each time a
    // different list arrives.
    val notifications by viewModel.notifications.collectAsState()
    // Opening the page reads everything it shows, including notifications that arrive while open.
    LaunchedEffect(notifications) { viewModel.markAllNotificationsAsRead() }

    Column(modifier = Modifier.fillMaxSize().background(BgColor)) {
        BackTitleBar("Notifications", onBackClick)
        if (notifications.isEmpty()) {
            Text("No notifications yet.", color = Color(0xFF999999), fontSize = 14.sp, modifier = Modifier.padding(30.dp))
        }
        LazyColumn(contentPadding = PaddingValues(15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(notifications) { item ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                ) {
                    Column(modifier = Modifier.padding(15.dp)) {
                        Text(item.title, color = Color(0xFF333333), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        // A blank body falls back to the notification's message field.
                        Text(item.body.ifBlank { item.message }, color = Color(0xFF666666), fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
