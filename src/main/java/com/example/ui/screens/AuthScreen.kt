/*
 * Renders one form that switches between sign-in and sign-up, sends the entered fields to the view
 * model's signIn or signUp, and calls onAuthSuccess only when the callback reports success. Emails
 * that signed in successfully are kept, sorted and without duplicates, in a private
 * SharedPreferences string set and offered in a dropdown on the email field during sign-in. The
 * view model's isLoading flow disables the submit button and swaps its label for a spinner while a
 * request runs. Field values live in remember blocks, so switching tabs keeps what was typed.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.theme.AuthBgDark
import com.example.ui.theme.CardBgDark
import com.example.ui.theme.PurpleAccent
import com.example.ui.viewmodel.MainViewModel

/**
 * Preference file and key for the remembered sign-in emails; changing either name would stop
 * earlier saved emails from showing.
 */
private const val PREFS = "auth_prefs"
private const val SAVED_EMAILS = "saved_emails"

@Composable
fun AuthScreen(
    viewModel: MainViewModel,
    onAuthSuccess: () -> Unit,
    onForgotPasswordClick: () -> Unit
) {
    val context = LocalContext.current
    // remember keeps one SharedPreferences handle across recompositions instead of looking it up
    // each time.
    val prefs = remember { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
    val isLoading by viewModel.isLoading.collectAsState()

    var isSignUp by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Read once, on first composition; getStringSet returns the empty default when the key is
    // absent, so the !! holds then, and sorted() copies the set into a new list with a stable menu
    // order without touching the set SharedPreferences returned.
    var savedEmails by remember { mutableStateOf(prefs.getStringSet(SAVED_EMAILS, emptySet())!!.sorted()) }
    var emailMenuOpen by remember { mutableStateOf(false) }
    // The arrow only opens the menu; it is handed to the email field only in sign-in mode.
    val emailArrow: @Composable () -> Unit = {
        IconButton(onClick = { emailMenuOpen = true }) { AuthScreenIcons.selectEmailIcon() }
    }

    // Box layers the dimmed background image under the scrolling form.
    Box(modifier = Modifier.fillMaxSize().background(AuthBgDark)) {
        // Decorative only, so it has no content description; alpha 0.35 lets the dark base colour
        // show through.
        Image(
            painter = painterResource(R.drawable.img_freefire_login_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().alpha(0.35f),
            contentScale = ContentScale.Crop
        )
        // padding comes after verticalScroll, so it belongs to the scrolled content rather than
        // the viewport.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("GAME CLUB ZONE", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
            Spacer(modifier = Modifier.height(20.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = CardBgDark)
            ) {
                Column(modifier = Modifier.padding(20.dp)) {
                    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 15.dp)) {
                        // Each pair holds the isSignUp value a tab selects and its label; the tab
                        // whose value equals isSignUp gets the accent fill, e.g. tapping "Sign Up"
                        // sets isSignUp to true and highlights that tab.
                        listOf(false to "Sign In", true to "Sign Up").forEach { (signUp, label) ->
                            Text(
                                text = label,
                                modifier = Modifier.weight(1f)
                                    .background(if (isSignUp == signUp) PurpleAccent else Color.Transparent, RoundedCornerShape(8.dp))
                                    .clickable { isSignUp = signUp }
                                    .padding(10.dp),
                                color = Color.White,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    // Username and phone appear only in sign-up mode; their values stay in state
                    // while hidden, so switching back restores them.
                    if (isSignUp) {
                        AuthField(username, { username = it }, "Username", AuthScreenIcons.usernameIcon)
                    }
                    // The Box anchors the dropdown to the email field so the menu opens there.
                    Box {
                        AuthField(
                            email, { email = it }, "Email", AuthScreenIcons.emailIcon,
                            trailingIcon = if (isSignUp) null else emailArrow
                        )
                        DropdownMenu(expanded = emailMenuOpen, onDismissRequest = { emailMenuOpen = false }) {
                            // Choosing an entry replaces the typed email and closes the menu; the
                            // password is left as it is.
                            savedEmails.forEach { saved ->
                                DropdownMenuItem(
                                    text = { Text(saved) },
                                    onClick = { email = saved; emailMenuOpen = false }
                                )
                            }
                        }
                    }
                    if (isSignUp) {
                        AuthField(phone, { phone = it }, "Phone", AuthScreenIcons.phoneIcon)
                    }
                    // The password is masked in both modes; only the leading icon differs.
                    AuthField(
                        password, { password = it }, "Password",
                        if (isSignUp) AuthScreenIcons.signUpPasswordIcon else AuthScreenIcons.signInPasswordIcon,
                        isPassword = true
                    )

                    // The reset link is offered only on the sign-in tab; where it leads is left to
                    // the caller.
                    if (!isSignUp) {
                        Text(
                            text = "Forgot Password?",
                            modifier = Modifier.align(Alignment.End).clickable { onForgotPasswordClick() }.padding(vertical = 6.dp),
                            color = PurpleAccent,
                            fontSize = 13.sp
                        )
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    // Reads the field values at tap time; none are trimmed or checked here, and
                    // only the email saved after a sign-in is trimmed.
                    Button(
                        onClick = {
                            if (isSignUp) {
                                // Sign-up success goes straight to onAuthSuccess; that email is
                                // not added to the saved list.
                                viewModel.signUp(username, email, phone, password) { ok -> if (ok) onAuthSuccess() }
                            } else {
                                viewModel.signIn(email, password) { ok ->
                                    if (ok) {
                                        // Add, de-duplicate and sort, e.g. saved ["b"] plus typed
                                        // " a " gives ["a", "b"]; an email already saved stays
                                        // listed once.
                                        savedEmails = (savedEmails + email.trim()).distinct().sorted()
                                        // apply writes in the background; a new Set built from the
                                        // list is stored, not the one read at start.
                                        prefs.edit().putStringSet(SAVED_EMAILS, savedEmails.toSet()).apply()
                                        // Called after the email is queued for saving, so the list
                                        // is updated before the caller navigates away.
                                        onAuthSuccess()
                                    }
                                }
                            }
                        },
                        enabled = !isLoading,
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = PurpleAccent)
                    ) {
                        // The spinner replaces the label while isLoading is true; enabled =
                        // !isLoading also blocks a second tap meanwhile.
                        if (isLoading) {
                            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                        } else {
                            Text(if (isSignUp) "CREATE ACCOUNT" else "LOGIN", color = Color.White, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shared outlined field for the auth card: label, leading icon, optional trailing icon, and
 * masking when isPassword is true.
 */
@Composable
private fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    leadingIcon: @Composable () -> Unit,
    trailingIcon: (@Composable () -> Unit)? = null,
    isPassword: Boolean = false
) {
    // Bottom padding sits inside each field's modifier so every field brings its own gap; the
    // colours are fixed for the dark card.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
        label = { Text(label) },
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        shape = RoundedCornerShape(10.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedBorderColor = PurpleAccent,
            unfocusedBorderColor = Color(0xFF3B3560),
            focusedLabelColor = PurpleAccent,
            unfocusedLabelColor = Color(0xFFCBD5E1),
            cursorColor = Color.White
        )
    )
}
