/*
 * Checks which database changes MatchAlertService turns into notifications on the gcz_alerts
 * channel. Each test signs in a fresh user with winning 10 and deposit 5, writes data before or
 * after start(), and compares the set of posted title|text pairs. Data already present at start,
 * such as t1 or the room ID of match_duo_1, posts nothing; only later changes do.
 */
package com.example.service

import android.app.Notification
import android.app.NotificationManager
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.FirebaseReset
import com.example.createUser
import com.example.idle
import com.example.ref
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MatchAlertServiceTest {
    @get:Rule val reset = FirebaseReset()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var uid: String

    @Before fun signIn() {
        // stop is called before sign-in so no running service carries over into the test.
        MatchAlertService.stop(app)
        uid = createUser(winning = 10.0, deposit = 5.0)
    }

    // Starts the service the way matchAlertSyncAction does, past the attach delay.
    private fun start(): ServiceController<MatchAlertService> {
        MatchAlertService.start(app)
        // MatchAlertService.start only queues an intent. The controller builds the service from
        // that intent and runs onCreate and onStartCommand by hand.
        val c = Robolectric.buildService(MatchAlertService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return c
    }

    /**
     * Filtering by channel ignores other notifications, and the set makes the check independent of
     * order and duplicates.
     */
    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId == "gcz_alerts" }
        .map { it.extras.getString(Notification.EXTRA_TITLE) + "|" + it.extras.getCharSequence(Notification.EXTRA_TEXT) }.toSet()

    private fun set(path: String, value: Any) { ref(path).setValue(value); idle() }

    @Test fun roomIdOfJoinedMatchIsPosted() {
        set("match_participants/m1/p1", mapOf("joinedBy" to uid))
        set("matches/m1", mapOf("title" to "Night Cup"))
        set("participants/match_duo_1/p9", mapOf("joinedBy" to uid)) // already has a room ID
        start()
        set("matches/match_solo_1/room_id", "999") // not joined
        assertEquals(setOf<String>(), posted())
        // The room ID and password arrive in one update and produce a single notification that
        // carries both, plus the match title.
        ref("matches/m1").updateChildren(mapOf("room_id" to "4455", "room_pass" to "pw1")); idle()
        assertEquals(setOf("রুম আইডি এসেছে 🎮|রুম আইডি/পাসওয়ার্ড আপডেট হয়েছে।\nRoom ID: 4455\nPassword: pw1\nম্যাচ: Night Cup"), posted())
    }

    @Test fun transactionsPostNewRequestsAndStatusChanges() {
        set("transactions/$uid/t1", mapOf("type" to "withdraw", "amount" to 100, "status" to "Pending"))
        start()
        set("transactions/$uid/t2", mapOf("type" to "deposit", "amount" to 50, "status" to "Pending"))
        set("transactions/$uid/t1/status", "Approved")
        set("transactions/$uid/t2/status", "pending")
        assertEquals(setOf("নতুন রিকোয়েস্ট 📝|deposit — ৳50 (Pending)", "উইথড্র অ্যাপ্রুভড ✅|withdraw — ৳100"), posted())
    }

    @Test fun walletIncreasesArePostedDecreasesAreNot() {
        start()
        set("users/$uid/winning", 30.0)
        set("users/$uid/deposit", 25.0)
        set("users/$uid/winning", 0.0)
        assertEquals(setOf("উইন প্রাইজ 🏆|৳20 যোগ হয়েছে।", "মোট উইনিং 💰|সব মিলে ৳30।", "ডিপোজিট 💰|৳20 যোগ। মোট: ৳25।"), posted())
    }

    @Test fun noAlertAfterSignOutStopsTheService() {
        val c = start()
        // After sign-out, stop and destroy, the later wallet and transaction writes must post
        // nothing.
        FirebaseAuth.getInstance().signOut()
        MatchAlertService.stop(app)
        assertNotNull(shadowOf(app).nextStoppedService)
        c.destroy()
        set("users/$uid/winning", 500.0)
        set("transactions/$uid/t9", mapOf("type" to "deposit", "amount" to 50))
        assertEquals(setOf<String>(), posted())
    }
}
