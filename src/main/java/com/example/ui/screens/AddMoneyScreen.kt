/*
 * Lets the user pick one of three payment methods, shows that method's receiving number and
 * deposit limits from the view model's settings, and collects an amount and transaction ID for
 * verifyAutoPayment. The selected method name is the state that drives the colours, the displayed
 * number and the submitted method. paymentMethodColor and the number lookup both send any name
 * other than "Nagad" or "Rocket" to the bKash entry. The chip row only reports taps through its
 * callback, and the amount stays raw text until the button turns it into a number.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.BgColor
import com.example.ui.theme.BkashColor
import com.example.ui.theme.NagadColor
import com.example.ui.theme.RocketColor
import com.example.ui.viewmodel.MainViewModel

/**
 * Any name other than the two matched falls to BkashColor, so a method added to the chip list
 * without a case here would show in bKash colours.
 */
internal fun paymentMethodColor(method: String): Color = when (method) {
    "Nagad" -> NagadColor
    "Rocket" -> RocketColor
    else -> BkashColor
}

/** bKash / Nagad / Rocket selector, each in its own colour. */
@Composable
internal fun PaymentMethodChips(selected: String, onSelect: (String) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // These labels are the exact strings matched in paymentMethodColor and in AddMoneyScreen's
        // number lookup; renaming one changes which colour and number it gets.
        listOf("bKash", "Nagad", "Rocket").forEach { method ->
            val color = paymentMethodColor(method)
            // weight(1f) splits the row into three equal chips; clip precedes background and
            // clickable so the fill and ripple follow the rounded corners, and padding comes last
            // so the padded area is tappable too.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (method == selected) color else Color.White)
                    .clickable { onSelect(method) }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                // Colours invert on selection: the selected chip has the method colour with white
                // text, the others white with coloured text.
                Text(
                    method,
                    color = if (method == selected) Color.White else color,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }
    }
}

@Composable
fun AddMoneyScreen(viewModel: MainViewModel, onBackClick: () -> Unit) {
    // Collected as state so the number and limits redraw whenever the settings flow emits.
    val settings by viewModel.appSettings.collectAsState()
    // Plain remember keeps these across recomposition but not across leaving the screen or a
    // configuration change; the method starts as bKash.
    var method by remember { mutableStateOf("bKash") }
    var amount by remember { mutableStateOf("") }
    var trxId by remember { mutableStateOf("") }
    val color = paymentMethodColor(method)
    // Same fallthrough as paymentMethodColor: "Nagad" reads nagad_number, "Rocket" reads
    // rocket_number, any other name reads bkash_number.
    val number = when (method) {
        "Nagad" -> settings.nagad_number
        "Rocket" -> settings.rocket_number
        else -> settings.bkash_number
    }
    // One white palette serves both fields because they sit on the coloured card.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        focusedBorderColor = Color.White,
        unfocusedBorderColor = Color.White.copy(alpha = 0.6f),
        focusedLabelColor = Color.White,
        unfocusedLabelColor = Color.White.copy(alpha = 0.8f),
        cursorColor = Color.White
    )

    // The whole screen scrolls so the card and button stay reachable on short screens.
    Column(modifier = Modifier.fillMaxSize().background(BgColor).verticalScroll(rememberScrollState())) {
        BackTitleBar("Add Money", onBackClick)
        Column(modifier = Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // This lambda writes the tapped name into method, which recolours the card and button
            // and swaps the shown number on the next recomposition.
            PaymentMethodChips(method) { method = it }
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = color)
            ) {
                Column(modifier = Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("$method: $number", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    // toInt truncates the limits for display, e.g. 49.9 shows as 49; this screen
                    // only shows them and does not compare the typed amount with them.
                    Text(
                        "Send Money ৳${settings.min_deposit.toInt()} - ৳${settings.max_deposit.toInt()} to this number, then enter the TrxID.",
                        color = Color.White,
                        fontSize = 12.sp
                    )
                    // The number keyboard is only a hint; the field still accepts any text.
                    OutlinedTextField(
                        value = amount,
                        onValueChange = { amount = it },
                        label = { Text("Amount") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        colors = fieldColors,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The TrxID is sent as typed, untrimmed; a failed verification leaves it in
                    // place for correction.
                    OutlinedTextField(
                        value = trxId,
                        onValueChange = { trxId = it },
                        placeholder = AddMoneyScreenPieces.trxIdPlaceholder,
                        leadingIcon = AddMoneyScreenPieces.trxIdLockIcon,
                        singleLine = true,
                        colors = fieldColors,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
            // A verified TrxID is cleared so the same one is not sent twice by accident.
            Button(
                onClick = {
                    viewModel.verifyAutoPayment(method, amount.toDoubleOrNull() ?: 0.0, trxId) { ok ->
                        if (ok) trxId = ""
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = color),
                content = AddMoneyScreenPieces.verifyButtonContent
            )
        }
    }
}
