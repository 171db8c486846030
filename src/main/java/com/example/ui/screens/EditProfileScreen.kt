/*
 * Edits the signed-in user's username, phone, photo and password and submits them together through
 * updateProfile, going back only when that reports success. The text fields are seeded from
 * userData once, on first composition, so later emissions of the flow never overwrite what was
 * typed. Picking a photo starts an upload right away through changeAvatarUpload, which is handed
 * the shared holders for the upload flag, the photo URL and the two status messages. Those holders
 * then drive the avatar, the Change Photo button, the status lines and whether Save is enabled.
 */
package com.example.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.AppAvatarImage
import com.example.ui.components.changeAvatarUpload
import com.example.ui.theme.BgColor
import com.example.ui.theme.DangerRed
import com.example.ui.theme.PrimaryIndigo
import com.example.ui.theme.SuccessGreen
import com.example.ui.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun EditProfileScreen(viewModel: MainViewModel, onBackClick: () -> Unit) {
    val user by viewModel.userData.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded once; e.g. if userData is still null on first composition, both fields start empty
    // and are not refilled when it arrives.
    var uName by remember { mutableStateOf(user?.username ?: "") }
    var phone by remember { mutableStateOf(user?.phone ?: "") }
    // Password fields start empty and are sent as typed, empty or not; what an empty value means
    // is up to updateProfile.
    var curPass by remember { mutableStateOf("") }
    var newPass by remember { mutableStateOf("") }
    // These are MutableState holders rather than delegated vars, so changeAvatarUpload can receive
    // and write them directly.
    val isUploading = remember { mutableStateOf(false) }
    // Starts as the current photo; after an upload it holds the new URL, which the avatar shows
    // and Save submits.
    val activePhotoUrl = remember { mutableStateOf(user?.photoUrl ?: "") }
    val uploadSuccessMessage = remember { mutableStateOf<String?>(null) }
    val uploadErrorMessage = remember { mutableStateOf<String?>(null) }

    // The picked image is uploaded at once; its URL is stored only when Save is tapped.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Set before the coroutine starts, so Change Photo and Save are disabled at once.
            isUploading.value = true
            // On Main: after the upload (on IO) changeAvatarUpload shows toasts and sets the messages.
            scope.launch(Dispatchers.Main) {
                // The scope belongs to this composition, so leaving the screen cancels this
                // coroutine.
                changeAvatarUpload(context, uri, isUploading, activePhotoUrl, uploadSuccessMessage, uploadErrorMessage)
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(BgColor).verticalScroll(rememberScrollState())) {
        BackTitleBar("Edit Profile", onBackClick)
        Column(
            modifier = Modifier.padding(15.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Box(modifier = Modifier.clickable { picker.launch("image/*") }) {
                // nameInitial gets the live username text, so with no photo the shown letter
                // follows typing.
                AppAvatarImage(
                    photoUrl = activePhotoUrl.value,
                    nameInitial = uName,
                    size = 90.dp,
                    borderColor = PrimaryIndigo,
                    borderStrokeWidth = 3.dp
                )
            }
            // Disabled during an upload so this button cannot start a second, parallel upload.
            TextButton(onClick = { picker.launch("image/*") }, enabled = !isUploading.value) {
                Text(if (isUploading.value) "Uploading..." else "Change Photo")
            }
            // Each line shows only while its message is non-null; this screen never clears either
            // message.
            uploadSuccessMessage.value?.let { Text(it, color = SuccessGreen, fontSize = 12.sp) }
            uploadErrorMessage.value?.let { Text(it, color = DangerRed, fontSize = 12.sp) }
            OutlinedTextField(
                value = uName,
                onValueChange = { uName = it },
                label = { Text("Username") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it },
                label = { Text("Phone") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = curPass,
                onValueChange = { curPass = it },
                label = { Text("Current Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = newPass,
                onValueChange = { newPass = it },
                label = { Text("New Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth()
            )
            // Disabled while uploading so Save cannot submit the old URL before the new one
            // arrives; with no new photo, the current URL is sent unchanged.
            Button(
                onClick = {
                    viewModel.updateProfile(uName, phone, photoUrl = activePhotoUrl.value, curPass = curPass, newPass = newPass) { ok ->
                        if (ok) onBackClick()
                    }
                },
                enabled = !isUploading.value,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryIndigo)
            ) {
                Text("Save", fontWeight = FontWeight.Bold)
            }
        }
    }
}
