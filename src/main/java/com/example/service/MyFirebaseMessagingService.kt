/*
 * Posts a high-priority notification with a given title and body that opens MainActivity when
 * tapped, all through the companion's showNotification. On Android O and later it first registers
 * the alerts channel, then wraps the launch intent in an immutable PendingIntent and posts under a
 * running id.
 */
package com.example.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.example.MainActivity
import com.example.R

/** Posts the app's alert notifications; each one opens MainActivity when tapped. */
class MyFirebaseMessagingService {
    companion object {
        private const val CHANNEL_ID = "gcz_alerts"
        /**
         * In-memory counter starting at 1, so each post gets a new id and earlier notifications
         * stay instead of being replaced; the count restarts with the process.
         */
        private var nextId = 1

        fun showNotification(context: Context, title: String, body: String) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channels exist only from API 26; re-creating an existing channel on every call does
            // not reset settings the user changed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Alerts", NotificationManager.IMPORTANCE_HIGH)
                )
            }
            // Request code 0 is shared by every call, so with FLAG_UPDATE_CURRENT all
            // notifications share one PendingIntent; SINGLE_TOP reuses MainActivity if it is
            // already on top.
            val pi = PendingIntent.getActivity(
                context, 0,
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
            nm.notify(nextId++, notification)
        }
    }
}
