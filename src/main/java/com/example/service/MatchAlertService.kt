/*
 * Runs a foreground service that watches the signed-in user's data in Firebase Realtime Database
 * and turns changes into notifications. onStartCommand enters the foreground state first, then
 * schedules attachListeners on the main-thread handler. attachListeners registers listeners on two
 * participant trees, the matches tree, the user's transactions and the user's wallet node. The
 * participant listeners fill joinedMatchKeys, which the matches listener checks before reporting a
 * deleted match or new room credentials. The matches, transaction and wallet listeners each store
 * their first snapshot as a baseline and only notify on differences in later snapshots.
 */
package com.example.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.example.MainActivity
import com.example.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Persistent foreground service that listens to:
 *  • match_participants / participants — which matches the user joined
 *  • matches/{matchId}      — deletion of joined matches, Room ID/Password insertion/updates
 *  • transactions/{uid}     — new requests and status changes
 *  • users/{uid}            — winning and deposit increases
 *
 * Posts notifications via MyFirebaseMessagingService.showNotification.
 */
class MatchAlertService : Service() {

    /**
     * Both instances are created on first use, which is the delayed attachListeners call or a
     * detachListeners call.
     */
    private val auth by lazy { FirebaseAuth.getInstance() }
    private val db by lazy { FirebaseDatabase.getInstance() }
    /**
     * Bound to the main looper, so the delayed attach runs on the main thread; onDestroy clears
     * its queue.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Union of match keys in which the user was found across both participant trees;
     * refreshJoinedFrom only ever adds to it.
     */
    private val joinedMatchKeys = mutableSetOf<String>()
    /**
     * Keys and room id/password pairs from the previous matches snapshot; the next snapshot is
     * diffed against them to detect removals and credential changes.
     */
    private val prevMatchKeys = mutableSetOf<String>()
    private val prevRoom = mutableMapOf<String, Pair<String, String>>()
    /**
     * Transaction key to status from the previous snapshot; a key missing here marks a transaction
     * as new.
     */
    private val prevTxnStatus = mutableMapOf<String, String>()
    private var prevWinning = 0.0
    private var prevDeposit = 0.0
    /**
     * Each flag stays false until its listener has stored a first snapshot, so data already
     * present at attach time raises no notifications.
     */
    private var matchesReady = false
    private var txnReady = false
    private var balanceReady = false

    /**
     * Listener references are kept so detachListeners can remove the exact instances that were
     * registered.
     */
    private var matchesListener: ValueEventListener? = null
    private var participantsListener: ValueEventListener? = null
    private var participantsRootListener: ValueEventListener? = null
    private var txnListener: ValueEventListener? = null
    private var userListener: ValueEventListener? = null
    /**
     * Path segment used for the transaction and user listeners, kept so they can be removed from
     * the same paths later.
     */
    private var listenerUid: String? = null

    /**
     * The service cannot be bound; it is only started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")
    }

    /**
     * Any action other than ACTION_STOP starts the service, including the null intent the system
     * delivers when it recreates a sticky service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand action=${intent?.action}")
        // The stop request leaves the foreground state, removing its notification, and asks not to
        // be restarted.
        if (intent?.action == ACTION_STOP) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            isRunning = false
            return START_NOT_STICKY
        }
        // Always enter the foreground state; if the typed start fails, retry
        // with the plain startForeground() call before giving up.
        try {
            startAsForeground()
            isRunning = true
        } catch (e: Exception) {
            Log.e(TAG, "startAsForeground failed: ${e.message}", e)
            try {
                // Second attempt reuses the same notification but uses the call without a service
                // type.
                val fallback = buildFgNotification()
                startForeground(FG_NOTIFICATION_ID, fallback)
                isRunning = true
            } catch (ex: Exception) {
                Log.e(TAG, "foreground fallback failed: ${ex.message}", ex)
                // If neither call succeeds, the service stops, and the start() guard is cleared so
                // a later start() can try again.
                stopSelf()
                isRunning = false
                return START_NOT_STICKY
            }
        }

        // Attach listeners after a short delay
        handler.postDelayed({ attachListeners() }, 800)
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then runs again with a null intent, so it re-enters the foreground and re-attaches.
        return START_STICKY
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        // Passing null drops every pending runnable, including a scheduled attachListeners, so no
        // listeners are registered after destruction.
        handler.removeCallbacksAndMessages(null)
        detachListeners()
        isRunning = false
        super.onDestroy()
    }

    // ── Foreground notification ──────────────────────────────────────────
    private fun buildFgNotification(): Notification {
        // Builds the persistent notification used by both foreground start paths.
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels only exist from API 26; this one is low importance, silent and shows no badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                FG_CHANNEL_ID, "Background Alerts",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Keeps match alerts active"
                setShowBadge(false)
                setSound(null, null)
            }
            nm.createNotificationChannel(ch)
        }
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; SINGLE_TOP
        // avoids stacking a second MainActivity when one is already on top.
        val pi = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Ongoing and silent, with minimum priority for versions that ignore channel importance.
        return NotificationCompat.Builder(this, FG_CHANNEL_ID)
            .setContentTitle("Game Club Zone")
            .setContentText("ম্যাচ অ্যালার্ট চালু আছে")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pi)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    // On Android 10+ (API 29) the foreground service type is passed explicitly.
    private fun startAsForeground() {
        val notification = buildFgNotification()
        // API 29+ passes the data-sync service type explicitly; older versions use the untyped
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                FG_NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            startForeground(FG_NOTIFICATION_ID, notification)
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────
    private fun safeString(snap: DataSnapshot, vararg keys: String): String {
        // Returns the first usable value among keys, tried in order. Blank strings are skipped,
        // numbers become text and other types are ignored. Example: keys room_id then roomId, with
        // room_id "  " and roomId 777, gives "777". With nothing usable it returns "".
        for (k in keys) {
            val v = snap.child(k).value
            if (v is String) { if (v.isNotBlank()) return v }
            else if (v is Number) return v.toString()
        }
        return ""
    }

    /**
     * Numbers convert directly, and strings are parsed; unparseable text such as "abc", a missing
     * key or any other type gives 0.0.
     */
    private fun safeDouble(snap: DataSnapshot, key: String): Double {
        val v = snap.child(key).value
        return when (v) {
            is Number -> v.toDouble()
            is String -> v.toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
    }

    /**
     * Expects match keys as direct children, each holding participant entries. An entry holding
     * child values matches when joinedBy/uid/userId/user_id equals uid, or when its own key does;
     * a scalar entry matches only by its key. Example: m1/{ "-k1": { "uid": "abc" } } and m2/{
     * "abc": true } both add their match keys for uid "abc". If all four fields are blank, pid
     * falls back to the entry key.
     */
    private fun collectJoinedKeys(snapshot: DataSnapshot, uid: String, into: MutableSet<String>) {
        for (matchChild in snapshot.children) {
            val matchKey = matchChild.key ?: continue
            var hit = false
            for (participant in matchChild.children) {
                if (participant.hasChildren() || participant.value == null) {
                    val pid = safeString(participant, "joinedBy", "uid", "userId", "user_id")
                        .ifBlank { participant.key ?: "" }
                    if (pid == uid || participant.key == uid) {
                        into.add(matchKey); hit = true
                    }
                } else if (participant.key == uid) {
                    into.add(matchKey); hit = true
                }
            }
            if (!hit && matchChild.child(uid).exists()) into.add(matchKey)
        }
    }

    // ── Listener attach ──────────────────────────────────────────────────
    private fun attachListeners() {
        val user = auth.currentUser
        val uid = user?.uid
        // Without a signed-in user there is no path to listen on, so the service shuts itself
        // down.
        if (uid.isNullOrBlank()) {
            Log.w(TAG, "No user — stop")
            stopSelf()
            isRunning = false
            return
        }
        // Detaching first means a repeated call never leaves duplicate listeners; listenerUid is
        // updated only afterwards, so the detach still uses the old uid.
        detachListeners()
        listenerUid = uid
        Log.d(TAG, "Attaching listeners for $uid")

        // 1) Participants: capture which matches the user joined
        participantsListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                refreshJoinedFrom(uid, snapshot)
            }
            override fun onCancelled(error: DatabaseError) {
                Log.e(TAG, "participants cancel: ${error.message}")
            }
        }
        // Both participant roots feed refreshJoinedFrom, so a match found under either one counts
        // as joined.
        db.getReference("match_participants").addValueEventListener(participantsListener!!)
        participantsRootListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                refreshJoinedFrom(uid, snapshot)
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        db.getReference("participants").addValueEventListener(participantsRootListener!!)

        // 2) Matches — deleted joined matches + room id/password updates
        matchesListener = object : ValueEventListener {
            // Every snapshot is reduced to key sets, credential pairs and titles for all matches,
            // joined or not, so the baseline always covers the whole tree.
            override fun onDataChange(snapshot: DataSnapshot) {
                val curKeys = mutableSetOf<String>()
                val roomMap = mutableMapOf<String, Pair<String, String>>()
                val titleMap = mutableMapOf<String, String>()
                for (md in snapshot.children) {
                    val key = md.key ?: continue
                    curKeys.add(key)
                    val rid = safeString(md, "room_id", "roomId", "roomID")
                    val rpass = safeString(md, "room_pass", "roomPass", "room_password", "password")
                    val title = safeString(md, "title", "name")
                    roomMap[key] = rid to rpass
                    titleMap[key] = title
                }
                // On the first snapshot the state is only recorded; the early return skips all
                // comparisons.
                if (!matchesReady) {
                    prevMatchKeys.clear(); prevMatchKeys.addAll(curKeys)
                    prevRoom.clear(); prevRoom.putAll(roomMap)
                    matchesReady = true
                    Log.d(TAG, "Matches baseline set: ${curKeys.size}")
                    return
                }
                // Removed matches
                for (key in prevMatchKeys - curKeys) {
                    if (key in joinedMatchKeys) {
                        notifyUser("ম্যাচ ডিলিট হয়েছে 🗑️",
                            "আপনি যে ম্যাচে জয়েন করেছিলেন সেটি ডিলিট করা হয়েছে।")
                    }
                }
                // Room ID / Password added or updated for joined matches
                for ((key, creds) in roomMap) {
                    if (key !in joinedMatchKeys) continue
                    val (newId, newPass) = creds
                    val oldPair = prevRoom[key]
                    val oldId = oldPair?.first ?: ""
                    val oldPass = oldPair?.second ?: ""
                    // Example: old ("", "") and new ("R1", "") count as added; old ("R1", "p") and
                    // new ("R2", "p") count as updated; clearing a value, old ("R1", "p") and new
                    // ("", "p"), counts as neither and sends nothing.
                    val added = (oldId.isBlank() && newId.isNotBlank()) ||
                            (oldPass.isBlank() && newPass.isNotBlank())
                    val updated = (oldId.isNotBlank() && newId.isNotBlank() && oldId != newId) ||
                            (oldPass.isNotBlank() && newPass.isNotBlank() && oldPass != newPass)
                    if (added || updated) {
                        // Falls back to a generic label when the match has neither title nor name.
                        val title = titleMap[key].orEmpty().ifBlank { "ম্যাচ" }
                        val body = buildString {
                            append("রুম আইডি/পাসওয়ার্ড আপডেট হয়েছে।")
                            if (newId.isNotBlank()) append("\nRoom ID: $newId")
                            if (newPass.isNotBlank()) append("\nPassword: $newPass")
                            append("\nম্যাচ: $title")
                        }
                        notifyUser("রুম আইডি এসেছে 🎮", body)
                    }
                }
                // The baseline is replaced after every comparison, so each change is reported
                // once.
                prevMatchKeys.clear(); prevMatchKeys.addAll(curKeys)
                prevRoom.clear(); prevRoom.putAll(roomMap)
            }
            override fun onCancelled(error: DatabaseError) {
                Log.e(TAG, "matches cancel: ${error.message}")
            }
        }
        db.getReference("matches").addValueEventListener(matchesListener!!)

        // 3) Transactions — new requests and status transitions
        txnListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val current = mutableMapOf<String, String>()
                for (t in snapshot.children) {
                    val tid = t.key ?: continue
                    // A missing or blank status is treated as "Pending", so a later "Pending"
                    // value does not count as a change.
                    val status = safeString(t, "status").ifBlank { "Pending" }
                    val type = safeString(t, "type", "trx_type")
                    val amount = safeDouble(t, "amount")
                    current[tid] = status
                    // During the first snapshot, statuses are only recorded; txnReady is set after
                    // the loop so the whole batch becomes the baseline.
                    if (!txnReady) continue
                    val old = prevTxnStatus[tid]
                    if (old == null) {
                        notifyUser("নতুন রিকোয়েস্ট 📝", "${type.ifBlank { "লেনদেন" }} — ৳${amount.toInt()} ($status)")
                        continue
                    }
                    // The comparison ignores case, so "approved" changing to "Approved" raises no
                    // notification.
                    if (!old.equals(status, ignoreCase = true)) {
                        val label = type.lowercase()
                        // Groups are chosen by status, then by substrings of the type in the order
                        // written. Example: type "topup_refund" with status "success" hits "top"
                        // before "refund" and gets the top-up title; "Add Money" with "Completed"
                        // hits the add-money title.
                        val title = when (status.lowercase()) {
                            "approved", "completed", "success" -> when {
                                "withdraw" in label -> "উইথড্র অ্যাপ্রুভড ✅"
                                "deposit" in label || "add" in label -> "অ্যাড মানি অ্যাপ্রুভড ✅"
                                "top" in label -> "টপ-আপ অ্যাপ্রুভড ✅"
                                "refund" in label || "return" in label -> "টাকা রিটার্ন হয়েছে 💰"
                                else -> "রিকোয়েস্ট অ্যাপ্রুভড ✅"
                            }
                            "rejected", "failed", "declined" -> when {
                                "withdraw" in label -> "উইথড্র রিজেক্ট ❌"
                                "deposit" in label || "add" in label -> "অ্যাড মানি রিজেক্ট ❌"
                                "top" in label -> "টপ-আপ রিজেক্ট ❌"
                                else -> "রিকোয়েস্ট রিজেক্ট ❌"
                            }
                            else -> "স্ট্যাটাস আপডেট"
                        }
                        // toInt() truncates, so an amount of 150.75 is shown as 150.
                        notifyUser(title, "${type.ifBlank { "লেনদেন" }} — ৳${amount.toInt()}")
                    }
                }
                // Replacing the whole map drops transactions that have disappeared from the
                // snapshot.
                prevTxnStatus.clear(); prevTxnStatus.putAll(current); txnReady = true
            }
            override fun onCancelled(error: DatabaseError) {
                Log.e(TAG, "txn cancel: ${error.message}")
            }
        }
        db.getReference("transactions").child(uid).addValueEventListener(txnListener!!)

        // 4) User wallet — winning & deposit changes
        userListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val winning = safeDouble(snapshot, "winning")
                val deposit = safeDouble(snapshot, "deposit")
                if (!balanceReady) {
                    prevWinning = winning; prevDeposit = deposit; balanceReady = true
                    return
                }
                // Only a rise larger than 0.001 notifies. Example: prevWinning 100 and winning
                // 150.5 give an increase of 50.5, shown as 50, followed by a second notification
                // showing the total of 150. Decreases send nothing.
                if (winning > prevWinning + 0.001) {
                    val inc = winning - prevWinning
                    notifyUser("উইন প্রাইজ 🏆", "৳${inc.toInt()} যোগ হয়েছে।")
                    notifyUser("মোট উইনিং 💰", "সব মিলে ৳${winning.toInt()}।")
                }
                if (deposit > prevDeposit + 0.001) {
                    val inc = deposit - prevDeposit
                    notifyUser("ডিপোজিট 💰", "৳${inc.toInt()} যোগ। মোট: ৳${deposit.toInt()}।")
                }
                // Stored for every snapshot, so after a decrease the next rise is measured from
                // the lower value.
                prevWinning = winning; prevDeposit = deposit
            }
            override fun onCancelled(error: DatabaseError) {
                Log.e(TAG, "user cancel: ${error.message}")
            }
        }
        db.getReference("users").child(uid).addValueEventListener(userListener!!)
    }

    /**
     * Match keys found in the snapshot are merged into joinedMatchKeys; a null snapshot or one
     * with no matches leaves it unchanged.
     */
    private fun refreshJoinedFrom(uid: String, snap: DataSnapshot?) {
        if (snap == null) return
        val set = mutableSetOf<String>()
        collectJoinedKeys(snap, uid, set)
        if (set.isNotEmpty()) joinedMatchKeys.addAll(set)
        Log.d(TAG, "Joined matches: ${joinedMatchKeys}")
    }

    private fun detachListeners() {
        try {
            // Each listener is removed from the same reference path it was added to, because
            // removal is looked up by path and instance.
            matchesListener?.let { db.getReference("matches").removeEventListener(it) }
            participantsListener?.let { db.getReference("match_participants").removeEventListener(it) }
            participantsRootListener?.let { db.getReference("participants").removeEventListener(it) }
            // The transaction and user listeners are removed using the uid they were attached
            // with, so they are removed even after the user has signed out.
            val uid = listenerUid
            if (uid != null) {
                txnListener?.let { db.getReference("transactions").child(uid).removeEventListener(it) }
                userListener?.let { db.getReference("users").child(uid).removeEventListener(it) }
            }
        } catch (e: Exception) {
            Log.e(TAG, "detach error: ${e.message}")
        }
        // After clearing, a later detach call is a no-op for these listeners.
        matchesListener = null
        participantsListener = null
        participantsRootListener = null
        txnListener = null
        userListener = null
    }

    /**
     * Posts a notification through MyFirebaseMessagingService.showNotification.
     */
    private fun notifyUser(title: String, body: String) {
        // Exceptions are caught so that one failed notification does not stop a listener loop; for
        // example, the remaining transactions are still processed and the baseline is still saved.
        try {
            Log.d(TAG, "Notify: $title")
            MyFirebaseMessagingService
                .showNotification(applicationContext, title, body)
        } catch (e: Exception) {
            Log.e(TAG, "notify failed: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "MatchAlertService"
        private const val FG_CHANNEL_ID = "gcz_alert_service_v2"
        private const val FG_NOTIFICATION_ID = 9001
        const val ACTION_START = "com.example.action.START_MATCH_ALERT"
        /**
         * Sending this action in an intent to the service takes the stop path in onStartCommand.
         */
        const val ACTION_STOP = "com.example.action.STOP_MATCH_ALERT"

        @Volatile private var isRunning = false

        /**
         * Does nothing while the flag is set. On API 26+ the service must call startForeground
         * soon after startForegroundService, which onStartCommand does before any other work.
         */
        fun start(context: Context) {
            if (isRunning) {
                Log.d(TAG, "Already running")
                return
            }
            val app = context.applicationContext
            val intent = Intent(app, MatchAlertService::class.java).setAction(ACTION_START)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) app.startForegroundService(intent)
                else app.startService(intent)
                Log.d(TAG, "start requested")
                // isRunning will be set to true in onStartCommand()
            } catch (e: Exception) {
                Log.e(TAG, "start failed: ${e.message}", e)
            }
        }

        /**
         * The flag is cleared at once, before onDestroy runs, so a start() right after stop() is
         * not blocked.
         */
        fun stop(context: Context) {
            try {
                context.applicationContext.stopService(
                    Intent(context.applicationContext, MatchAlertService::class.java),
                )
            } catch (e: Exception) {
                Log.e(TAG, "stop failed: ${e.message}")
            }
            isRunning = false
        }
    }
}
