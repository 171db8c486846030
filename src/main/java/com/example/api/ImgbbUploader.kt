/*
 * Uploads the bytes behind a content URI to ImgBB and returns the hosted link as a Result. The
 * whole call runs on the IO dispatcher. It reads the image, base64-encodes it into a form body
 * with the API key, posts it, and reads data.url from the JSON reply. Failures, including thrown
 * exceptions, come back as Result.failure.
 */
package com.example.api

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.example.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Posts a picked image to the ImgBB v1 upload API and returns its hosted URL. The endpoint is read
 * from the system property imgbb.upload.url, so a run can point it at a local stand-in.
 */
object ImgbbUploader {
    suspend fun uploadImage(context: Context, uri: Uri): Result<String> = withContext(Dispatchers.IO) {
        try {
            // A null stream from the resolver ends in failure before any network work starts.
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: return@withContext Result.failure(Exception("ছবি পড়া যায়নি"))
            // NO_WRAP keeps the base64 on one line. Both values are URL-encoded because base64 can
            // contain +, / and =.
            val body = "key=" + URLEncoder.encode(BuildConfig.IMGBB_API_KEY, "UTF-8") +
                "&image=" + URLEncoder.encode(Base64.encodeToString(bytes, Base64.NO_WRAP), "UTF-8")
            val url = System.getProperty("imgbb.upload.url", "https://api.imgbb.com/1/upload")
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.outputStream.use { it.write(body.toByteArray()) }
                val code = conn.responseCode
                // Replies outside 2xx carry their body on errorStream. A null stream or a non-JSON
                // body simply leaves json null, through runCatching.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val json = runCatching { JSONObject(stream.bufferedReader().use { it.readText() }) }.getOrNull()
                val link = json?.optJSONObject("data")?.optString("url").orEmpty()
                if (code in 200..299 && link.isNotBlank()) {
                    Result.success(link)
                } else {
                    val reason = json?.optJSONObject("error")?.optString("message").orEmpty()
                    // trim drops the trailing space when there is no reason, giving for example
                    // "Upload failed (HTTP 400)".
                    Result.failure(Exception("Upload failed (HTTP $code) $reason".trim()))
                }
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Any thrown exception becomes a failure; an exception with no message is named by its
            // class.
            Result.failure(Exception("Upload failed: ${e.message ?: e.javaClass.simpleName}"))
        }
    }
}
