/*
 * Takes an email, asks the view model to send a password reset link, and on a reported success
 * opens a dialog whose OK button closes it and navigates back. The view model's isLoading flow
 * disables the send button while a request runs, and the dialog's title, text and button label
 * come from the emailSentLambda, instructionsLambda and buttonOkLambda values.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.BgColor
import com.example.ui.theme.PrimaryIndigo
import com.example.ui.viewmodel.MainViewModel

@Composable
fun ForgotPasswordScreen(viewModel: MainViewModel, onBackClick: () -> Unit) {
    var email by remember { mutableStateOf("") }
    // Set only by a successful send; dismissing the dialog clears it and stays on the screen,
    // while OK clears it and goes back.
    var showSentDialog by remember { mutableStateOf(false) }
    val isLoading by viewModel.isLoading.collectAsState()

    Column(modifier = Modifier.fillMaxSize().background(BgColor)) {
        BackTitleBar("Forgot Password", onBackClick)
        Column(modifier = Modifier.padding(20.dp)) {
            Text("Enter your account email to get a password reset link.", color = Color(0xFF475569), fontSize = 14.sp)
            Spacer(modifier = Modifier.height(15.dp))
            // The field has no label; emailAddressLambda supplies its placeholder.
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = emailAddressLambda,
                singleLine = true,
                shape = RoundedCornerShape(10.dp)
            )
            Spacer(modifier = Modifier.height(20.dp))
            // The email is passed untrimmed; a failed send opens no dialog and leaves the form as
            // it was.
            Button(
                onClick = { viewModel.sendPasswordResetEmail(email) { sent -> if (sent) showSentDialog = true } },
                enabled = !isLoading,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryIndigo)
            ) {
                Text("Send Reset Link", color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
    }

    // Placed after the Column because AlertDialog opens in its own window over the screen rather
    // than in the layout.
    if (showSentDialog) {
        AlertDialog(
            onDismissRequest = { showSentDialog = false },
            title = emailSentLambda,
            text = instructionsLambda,
            confirmButton = {
                Button(
                    onClick = { showSentDialog = false; onBackClick() },
                    colors = ButtonDefaults.buttonColors(containerColor = PrimaryIndigo),
                    content = buttonOkLambda
                )
            },
            containerColor = Color.White
        )
    }
}
