/*
 * Runs an image upload through ImgbbUploader and writes the outcome into Compose state owned by
 * the caller; each branch sets its own message, clears the other message and shows a toast.
 */
package com.example.ui.components

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.api.ImgbbUploader

internal suspend fun changeAvatarUpload(
    context: Context,
    uri: Uri,
    isUploading: MutableState<Boolean>,
    activePhotoUrl: MutableState<String>,
    uploadSuccessMessage: MutableState<String?>,
    uploadErrorMessage: MutableState<String?>
) {
    // This suspends until the upload returns a Result.
    val result = ImgbbUploader.uploadImage(context, uri)
    // The flag is cleared before branching, so uploading ends on both success and failure.
    isUploading.value = false
    result.onSuccess { url ->
        activePhotoUrl.value = url
        uploadSuccessMessage.value = "ছবি সফলভাবে আপলোড হয়েছে! সেভ করতে Save বাটনে ট্যাপ করুন।"
        uploadErrorMessage.value = null
        Toast.makeText(context, "ছবি সফলভাবে আপলোড হয়েছে!", Toast.LENGTH_SHORT).show()
    }.onFailure { error ->
        uploadErrorMessage.value = error.message ?: "ছবি আপলোড ব্যর্থ হয়েছে"
        uploadSuccessMessage.value = null
        Toast.makeText(context, error.message ?: "আপলোড ব্যর্থ হয়েছে", Toast.LENGTH_LONG).show()
    }
}
