/*
 * Mirrors Realtime Database nodes and the Auth session into StateFlows, and performs the app's
 * writes. The init block attaches value listeners to shared nodes. An Auth state listener swaps in
 * listeners for the signed-in user's own nodes, keeping them in userListeners so they can be
 * detached when the user changes. Snapshots are parsed with lenient readers that accept numbers or
 * strings and fall back to defaults. Writes that change a balance use one multi-path
 * updateChildren, based on the cached user values, so the balance, the request or order and the
 * transaction record are written together or not at all.
 */
package com.example.data.repository

import android.app.Application
import com.example.data.models.AppSettings
import com.example.data.models.BannerItem
import com.example.data.models.Category
import com.example.data.models.MatchItem
import com.example.data.models.NotificationItem
import com.example.data.models.Participant
import com.example.data.models.TopUpOrder
import com.example.data.models.TopUpPackage
import com.example.data.models.TransactionItem
import com.example.data.models.UserData
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/** true/"true" and false/"false" (any case) and numbers (non-zero is true); anything else, an object or nothing, gives [default]. */
fun safeBoolean(snapshot: DataSnapshot, default: Boolean): Boolean = when (val v = snapshot.value) {
    is Boolean -> v
    is String -> v.lowercase().toBooleanStrictOrNull() ?: default
    is Number -> v.toDouble() != 0.0
    else -> default
}

/**
 * Returns the first key that holds a non-blank string, or a number or boolean as text. Blank
 * strings, objects and missing keys are skipped; if nothing matches the result is "". Example:
 * str("trxId", "txid") on {trxId: "", txid: 123} gives "123".
 */
private fun DataSnapshot.str(vararg keys: String): String {
    for (k in keys) when (val v = child(k).value) {
        is String -> if (v.isNotBlank()) return v
        is Number, is Boolean -> return v.toString()
    }
    return ""
}

/**
 * Accepts numbers and numeric strings, so "12.5" gives 12.5. "abc", an object or a missing key
 * gives default.
 */
private fun DataSnapshot.num(key: String, default: Double = 0.0): Double = when (val v = child(key).value) {
    is Number -> v.toDouble()
    is String -> v.toDoubleOrNull() ?: default
    else -> default
}

/**
 * Truncates toward zero: 7.9 gives 7 and "-2.5" gives -2.
 */
private fun DataSnapshot.int(key: String, default: Int = 0) = num(key, default.toDouble()).toInt()

/**
 * Reads and writes the Realtime Database and Auth. Shared nodes are watched from the start; the
 * signed-in user's nodes are watched while that user is signed in (flows are null/empty otherwise).
 */
class FirebaseRepository(application: Application) {
    val auth: FirebaseAuth = FirebaseAuth.getInstance()
    val database: FirebaseDatabase = FirebaseDatabase.getInstance()

    // Seeded with the session Auth already holds, so a restored user is visible before the first
    // auth callback.
    private val _currentUser = MutableStateFlow(auth.currentUser)
    private val _categories = MutableStateFlow<List<Category>>(emptyList())
    private val _matches = MutableStateFlow<List<MatchItem>>(emptyList())
    private val _allParticipants = MutableStateFlow<Map<String, List<Participant>>>(emptyMap())
    private val _appSettings = MutableStateFlow(AppSettings())
    private val _topUpPackages = MutableStateFlow<List<TopUpPackage>>(emptyList())
    // Public and mutable, unlike most flows here; reset to null whenever the signed-in uid
    // changes.
    val _userData = MutableStateFlow<UserData?>(null)
    private val _transactions = MutableStateFlow<List<TransactionItem>>(emptyList())
    private val _notifications = MutableStateFlow<List<NotificationItem>>(emptyList())
    private val _allUsers = MutableStateFlow<List<UserData>>(emptyList())
    private val _readNotifIds = MutableStateFlow<Set<String>>(emptySet())
    // Public and mutable; set by signIn and cleared by signUp and signOut.
    val _isUserBannedOrDeleted = MutableStateFlow(false)
    // Public and mutable; raised by signIn for a barred account and by showBannedNotice, lowered
    // by dismissBannedNotice.
    val _bannedNoticeVisible = MutableStateFlow(false)

    // The uid whose per-user listeners are attached, or null when none are; onAuthChanged compares
    // against it.
    private var uid: String? = null
    // The last notifications snapshot, kept so publishNotifications can filter again for a new uid
    // without another read.
    private var notifSnap: DataSnapshot? = null
    // Per-user listeners with their references, all detached and cleared on every user change.
    private val userListeners = mutableListOf<Pair<DatabaseReference, ValueEventListener>>()

    init {
        // Each category's id is its node key. Listeners on shared nodes are registered here once
        // and are not removed by this class.
        listen("categories") { s -> _categories.value = s.children.map { Category(it.key ?: "", it.str("name"), it.str("img"), it.str("rules")) } }
        listen("matches") { s -> _matches.value = s.children.map(::parseMatch) }
        listen("settings") { _appSettings.value = parseSettings(it) }
        listen("topup_packages") { s -> _topUpPackages.value = s.children.map { TopUpPackage(it.key ?: "", it.str("name"), it.num("price")) } }
        // Every user node, parsed and ordered by WinningDescendingComparator.
        listen("users") { s -> _allUsers.value = s.children.map(::parseUser).sortedWith(WinningDescendingComparator()) }
        listen("notifications") { notifSnap = it; publishNotifications() }
        // Holders for the latest snapshot of each participants root; both participant listeners
        // receive both holders.
        val matchSnap = Ref.ObjectRef<DataSnapshot?>()
        val rootSnap = Ref.ObjectRef<DataSnapshot?>()
        attach("match_participants", ParticipantsMatchListener(matchSnap, this, rootSnap))
        attach("participants", ParticipantsRootListener(rootSnap, this, matchSnap))
        // Auth calls this listener when it is registered as well as on each change, so a restored
        // session gets its per-user listeners at start.
        auth.addAuthStateListener { onAuthChanged(it.currentUser) }
    }

    // Returns the reference paired with the registered listener, which is the shape userListeners
    // stores.
    private fun attach(path: String, l: ValueEventListener) =
        database.getReference(path).let { it to it.addValueEventListener(l) }

    // Read errors are ignored, so the target flow keeps its last value.
    private fun listen(path: String, f: (DataSnapshot) -> Unit) = attach(path, object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) = f(snapshot)
        override fun onCancelled(error: DatabaseError) {}
    })

    // The user flow always updates. Per-user listeners are rebuilt only when the uid changes, so
    // repeat callbacks for the same user keep them. Otherwise the per-user flows are reset and
    // notifications are filtered again for the new uid before anything is attached. When signed
    // out, it stops there.
    private fun onAuthChanged(user: FirebaseUser?) {
        _currentUser.value = user
        if (user?.uid == uid) return
        userListeners.forEach { (ref, l) -> ref.removeEventListener(l) }
        userListeners.clear()
        uid = user?.uid
        _userData.value = null
        _transactions.value = emptyList()
        _readNotifIds.value = emptySet()
        publishNotifications()
        val id = uid ?: return
        // A missing user node yields null, not an empty UserData.
        userListeners += listen("users/$id") { _userData.value = if (it.exists()) parseUser(it) else null }
        // Only the child keys count: each key is the id of a read notification, whatever its
        // value.
        userListeners += listen("notification_reads/$id") { s -> _readNotifIds.value = s.children.mapNotNull { it.key }.toSet() }
        // One instance serves both banned_users and blocked_users.
        val banned = BannedUserListener(id, this)
        userListeners += attach("banned_users/$id", banned)
        userListeners += attach("blocked_users/$id", banned)
        // Five holders for the listener's snapshots; the same listener is attached to all five
        // paths below.
        val snaps = List(5) { Ref.ObjectRef<DataSnapshot?>() }
        val trx = UserTransactionsListener(id, snaps[0], snaps[1], snaps[2], snaps[3], snaps[4], this)
        // Only transactions is per user; the four request and order roots are attached whole.
        for (path in listOf("transactions/$id", "withdraw_requests", "deposit_requests", "add_money_requests", "topup_orders")) {
            userListeners += attach(path, trx)
        }
    }

    // Keeps active items whose target is all or the current uid, then reverses the list so the
    // last child in key order comes first. A missing target counts as all and a missing active
    // flag as true. With no uid, only items for all remain. Before the first snapshot the list is
    // empty.
    private fun publishNotifications() {
        _notifications.value = notifSnap?.children?.map {
            NotificationItem(it.key ?: "", it.str("title"), it.str("body"), it.str("message"), safeBoolean(it.child("active"), true), it.str("target").ifBlank { "all" })
        }?.filter { it.active && (it.target == "all" || it.target == uid) }?.reversed() ?: emptyList()
    }

    private fun parseUser(s: DataSnapshot) = UserData(
        s.key ?: "", s.str("username"), s.str("email"), s.str("phone"), s.str("photoUrl"),
        s.num("deposit"), s.num("winning"), s.int("totalMatches")
    )

    // Blank or missing type, map and status, and a missing or non-numeric total, take the
    // MatchItem defaults; other text fields stay empty.
    private fun parseMatch(s: DataSnapshot): MatchItem {
        val d = MatchItem()
        return MatchItem(
            s.key ?: "", s.str("categoryId"), s.str("title"), s.str("time"), s.num("timestamp").toLong(),
            s.str("type").ifBlank { d.type }, s.str("map").ifBlank { d.map }, s.int("total_prize"), s.int("per_kill"),
            s.int("entry"), s.int("joined"), s.int("total", d.total), s.str("status").ifBlank { d.status },
            s.str("room_id"), s.str("room_pass"), s.str("prize_desc")
        )
    }

    // t falls back to the default only when the key is absent, so popup_title stored as "" gives
    // "", not the default title. Numbers go through num, so a non-numeric value also falls back.
    // Each banner takes its id field or else its key, and its image from img or else image.
    private fun parseSettings(s: DataSnapshot): AppSettings {
        val d = AppSettings()
        fun t(k: String, def: String = "") = if (s.child(k).exists()) s.str(k) else def
        fun b(k: String, def: Boolean) = safeBoolean(s.child(k), def)
        return AppSettings(
            t("app_name", d.app_name), t("app_logo", d.app_logo), t("notice", d.notice),
            t("bkash_number", d.bkash_number), t("nagad_number", d.nagad_number), t("rocket_number", d.rocket_number),
            t("how_to_add_money_link"), t("how_to_get_room_id_link"), t("how_to_play_link"), t("support_link", d.support_link), t("shop_link"),
            s.num("min_deposit", d.min_deposit), s.num("max_deposit", d.max_deposit), s.num("min_withdraw", d.min_withdraw),
            b("show_participants", d.show_participants), b("show_popup", d.show_popup), t("popup_title", d.popup_title),
            t("popup_text"), t("popup_image"), t("popup_button_text", d.popup_button_text), t("popup_button_link"),
            t("latest_version", d.latest_version), t("apk_link"), b("force_update", d.force_update), t("update_features"),
            b("show_splash", d.show_splash), s.num("splash_duration", d.splash_duration.toDouble()).toLong(),
            s.child("banners").children.map { BannerItem(it.str("id").ifBlank { it.key ?: "" }, it.str("img", "image"), it.str("title"), it.str("subtitle"), it.str("link")) }
        )
    }

    // A blank status reads as Pending; the transaction id comes from txID or else trxId.
    private fun parseTrx(t: DataSnapshot) = TransactionItem(
        t.key ?: "", t.str("type"), t.num("amount"), t.str("method"), t.str("status").ifBlank { "Pending" }, t.str("date"),
        t.str("txID", "trxId"), t.str("uid"), t.str("number"), t.str("requestId"), t.str("orderId"), t.str("depositReqId")
    )

    // Attaches both outcome listeners to the task; a failure with no message becomes a generic
    // text.
    private fun <T> Task<T>.then(onError: (String) -> Unit, onSuccess: (T) -> Unit) {
        addOnSuccessListener { onSuccess(it) }
        addOnFailureListener { onError(it.message ?: "Something went wrong") }
    }

    // Day, short month, year and 12-hour time with AM/PM, in US locale and the device's time zone.
    private fun now() = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(Date())
    // push().key makes a new unique child key on the client without writing anything.
    private fun newKey(path: String) = database.getReference(path).push().key!!

    // Read-only views of the flows above.
    fun getCurrentUserFlow(): StateFlow<FirebaseUser?> = _currentUser
    fun getCategories(): StateFlow<List<Category>> = _categories
    fun getMatches(): StateFlow<List<MatchItem>> = _matches
    fun getAllParticipants(): StateFlow<Map<String, List<Participant>>> = _allParticipants
    fun getAppSettings(): StateFlow<AppSettings> = _appSettings
    fun getTopUpPackages(): StateFlow<List<TopUpPackage>> = _topUpPackages
    fun getUserData(): StateFlow<UserData?> = _userData
    fun getTransactions(): StateFlow<List<TransactionItem>> = _transactions
    fun getNotifications(): StateFlow<List<NotificationItem>> = _notifications
    fun getAllUsers(): StateFlow<List<UserData>> = _allUsers
    fun getNotificationReads(): StateFlow<Set<String>> = _readNotifIds
    fun isUserBannedOrDeleted(): StateFlow<Boolean> = _isUserBannedOrDeleted
    fun getBannedNoticeVisible(): StateFlow<Boolean> = _bannedNoticeVisible

    fun showBannedNotice() { _bannedNoticeVisible.value = true }
    fun dismissBannedNotice() { _bannedNoticeVisible.value = false }

    /** onResult(true) when users/{uid} is missing or flagged, or banned_users / blocked_users hold the uid. */
    fun checkUserBanOrDeleted(uid: String, onResult: (Boolean) -> Unit) {
        database.getReference("users").child(uid).addListenerForSingleValueEvent(CheckUserBanOrDeletedListener(onResult, this, uid))
    }

    // Any of three marks bars a user: banned or isBanned read as true by safeBoolean, or a status
    // of banned or blocked in any case. Example: isBanned "TRUE" or status "Blocked" gives true,
    // while isBanned 0 gives false.
    fun isUserSnapshotBanned(snapshot: DataSnapshot) = safeBoolean(snapshot.child("banned"), false) ||
        safeBoolean(snapshot.child("isBanned"), false) || snapshot.str("status").lowercase() in setOf("banned", "blocked")

    fun markNotificationAsRead(uid: String, key: String) {
        // Writes only the per-user read node; the listener on notification_reads/{uid} brings the
        // key into the read set.
        database.getReference("notification_reads/$uid/$key").setValue(true)
    }

    fun signIn(email: String, pass: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        // The ban check runs between Auth success and onSuccess. A barred account is signed out at
        // once, flagged, shown the notice and reported as an error.
        auth.signInWithEmailAndPassword(email, pass).then(onError) { result ->
            checkUserBanOrDeleted(result.user?.uid ?: "") { barred ->
                _isUserBannedOrDeleted.value = barred
                if (barred) {
                    auth.signOut()
                    _bannedNoticeVisible.value = true
                    onError("Your account is banned or deleted")
                } else onSuccess()
            }
        }
    }

    fun signUp(username: String, email: String, phone: String, pass: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        auth.createUserWithEmailAndPassword(email, pass).then(onError) { result ->
            val id = result.user?.uid ?: ""
            // The profile node starts with the given fields and every other UserData default, zero
            // balances included; onSuccess waits for this write.
            database.getReference("users").child(id).setValue(UserData(id, username, email, phone)).then(onError) {
                _isUserBannedOrDeleted.value = false
                onSuccess()
            }
        }
    }

    fun sendPasswordReset(email: String, onSuccess: () -> Unit, onError: (String) -> Unit) =
        auth.sendPasswordResetEmail(email).then(onError) { onSuccess() }

    /** Ends the session; a barred user's flag ends with it, so the next screens are not sent back to Auth. */
    fun signOut() {
        auth.signOut()
        _isUserBannedOrDeleted.value = false
    }

    fun updatePhotoUrl(photoUrl: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        // With no signed-in user, onError runs at once and nothing is written.
        val id = auth.currentUser?.uid ?: return onError("Please login first")
        database.getReference("users/$id/photoUrl").setValue(photoUrl).then(onError) { onSuccess() }
    }

    /** A new password is set only after re-authenticating with the current one. */
    fun updateProfileData(username: String, phone: String, photoUrl: String, curPass: String, newPass: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        val user = auth.currentUser ?: return onError("Please login first")
        // Updates only username, phone and a non-blank photoUrl, leaving other profile fields and
        // the balances as they are.
        val save = {
            val data = mutableMapOf<String, Any?>("username" to username, "phone" to phone)
            if (photoUrl.isNotBlank()) data["photoUrl"] = photoUrl
            database.getReference("users/${user.uid}").updateChildren(data).then(onError) { onSuccess() }
        }
        // A blank new password saves at once, without checking the current one.
        if (newPass.isBlank()) return save()
        // Any re-authentication failure is reported as a wrong current password. The profile is
        // saved only after the new password is accepted.
        user.reauthenticate(EmailAuthProvider.getCredential(user.email ?: "", curPass)).then({ onError("Current password is incorrect") }) {
            user.updatePassword(newPass).then(onError) { save() }
        }
    }

    /** Takes the fee from deposit first, then winning; all players share the next free team number. */
    fun joinMatch(matchKey: String, names: List<String>, count: Int, totalFee: Int, onSuccess: (Int) -> Unit, onError: (String) -> Unit) {
        // Uses the cached user and match values, not a fresh read.
        val user = _userData.value ?: return onError("Please login first")
        val match = _matches.value.firstOrNull { it.dbKey == matchKey } ?: return onError("Match not found")
        // Example: joined 10, total 12 and count 3 give 13 > 12, so the join is refused.
        if (match.joined + count > match.total) return onError("Match is Full!")
        val taken = _allParticipants.value[matchKey].orEmpty().map { it.teamNo }.toSet()
        // The smallest team number not yet used in this match: taken {1, 2, 4} gives 3, and none
        // taken gives 1.
        val team = generateSequence(1) { it + 1 }.first { it !in taken }
        // Example: a fee of 50 with deposit 30 and winning 100 takes 30 from deposit and 20 from
        // winning, leaving 0 and 80.
        val fromDeposit = minOf(user.deposit, totalFee.toDouble())
        val updates = mutableMapOf<String, Any?>(
            "users/${user.uid}/deposit" to user.deposit - fromDeposit,
            "users/${user.uid}/winning" to user.winning - (totalFee - fromDeposit),
            "users/${user.uid}/totalMatches" to user.totalMatches + 1,
            "matches/$matchKey/joined" to match.joined + count
        )
        // One participant per name, each under its own pushed key and all on the same team, while
        // joined grows by count.
        for (name in names) {
            val key = newKey("match_participants/$matchKey")
            updates["match_participants/$matchKey/$key"] = Participant(key, name, user.uid, team, userName = user.username, phone = user.phone)
        }
        // One multi-path update: balances, the joined count and the participants are all written,
        // or none are. onSuccess gets the team number.
        database.getReference().updateChildren(updates).then(onError) { onSuccess(team) }
    }

    fun buyTopUp(gameId: String, description: String, price: Double, ffUid: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        val user = _userData.value ?: return onError("Please login first")
        val orderKey = newKey("topup_orders")
        val trxKey = newKey("transactions/${user.uid}")
        val date = now()
        // Takes the full price from winning only. The order is stored as pending and its
        // transaction as Pending. The game UID goes in the transaction's uid field, and orderId
        // links the two for the status sync.
        database.getReference().updateChildren(mapOf(
            "users/${user.uid}/winning" to user.winning - price,
            "topup_orders/$orderKey" to TopUpOrder(orderKey, user.uid, user.username, user.email, gameId, description, price, ffUid, "pending", date),
            "transactions/${user.uid}/$trxKey" to TransactionItem(trxKey, "Top-Up", price, description, "Pending", date, uid = ffUid, orderId = orderKey)
        )).then(onError) { onSuccess() }
    }

    fun submitWithdraw(amount: Double, number: String, method: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        val user = _userData.value ?: return onError("Please login first")
        val reqKey = newKey("withdraw_requests")
        val trxKey = newKey("transactions/${user.uid}")
        val date = now()
        // Reduces winning by the amount, and writes the request plus a Pending transaction that
        // points to it through requestId.
        database.getReference().updateChildren(mapOf(
            "users/${user.uid}/winning" to user.winning - amount,
            "withdraw_requests/$reqKey" to mapOf("uid" to user.uid, "userName" to user.username, "amount" to amount,
                "number" to number, "method" to method, "status" to "Pending", "date" to date),
            "transactions/${user.uid}/$trxKey" to TransactionItem(trxKey, "Withdraw", amount, method, "Pending", date, number = number, requestId = reqKey)
        )).then(onError) { onSuccess() }
    }

    /** Reads used_trx_ids/{ID} first, then searches the payment nodes (VerifyAutoPaymentListener). */
    fun verifyAutoPayment(method: String, amount: Double, trxId: String, onSuccess: (Double) -> Unit, onError: (String) -> Unit, onNotFound: () -> Unit) {
        val user = _userData.value ?: return onError("Please login first")
        val clean = trxId.trim()
        // The used-id lookup uses the trimmed id in upper case. The listener receives the upper,
        // lower and trimmed forms along with the callbacks.
        database.getReference("used_trx_ids").child(clean.uppercase()).addListenerForSingleValueEvent(
            VerifyAutoPaymentListener(onError, onNotFound, this, clean.uppercase(), clean.lowercase(), clean, user, user.uid, method, onSuccess)
        )
    }

    /** (amount, sender) of a payment record whose key or trx-id field is [cleanTrx] (any case) and that is not used yet. */
    fun verifyAutoPaymentCheckSnapshot(cleanTrx: String, snap: DataSnapshot): Pair<Double, String>? {
        // Leaf values are not treated as payment records.
        if (!snap.hasChildren()) return null
        val trx = snap.str("trxId", "trxID", "trx_id", "transactionId", "txid", "txID", "trx")
        // Matches either the trx field or the node key, ignoring case, so cleanTrx ab12 matches a
        // record keyed AB12.
        if (!cleanTrx.equals(trx, true) && !cleanTrx.equals(snap.key, true)) return null
        // A used flag read as true, or a status of used in any case, marks the record as spent.
        if (safeBoolean(snap.child("used"), false) || snap.str("status").equals("used", true)) return null
        // The amount goes through num (0 if missing); the sender comes from sender, number or
        // from.
        return snap.num("amount") to snap.str("sender", "number", "from")
    }

    fun verifyAutoPaymentProcessMatch(
        onError: (String) -> Unit, user: UserData, uid: String, upperTrx: String, lowerTrx: String, cleanTrx: String,
        method: String, onSuccess: (Double) -> Unit, snap: DataSnapshot, sender: String, amount: Double
    ) {
        val trxKey = newKey("transactions/$uid")
        // One update marks the upper-case id as used, credits deposit on top of the cached
        // balance, and records a Success Add Money transaction.
        database.getReference().updateChildren(mapOf(
            "used_trx_ids/$upperTrx" to true,
            "users/$uid/deposit" to user.deposit + amount,
            "transactions/$uid/$trxKey" to TransactionItem(trxKey, "Add Money", amount, method, "Success", now(), upperTrx, number = sender)
        )).then(onError) { onSuccess(amount) }
    }

    /** Publishes matchKey -> participants from both roots (match_participants first; a key seen twice counts once). */
    fun observeParticipantsParseAndMerge(matchParticipantsSnap: Ref.ObjectRef<DataSnapshot?>, rootParticipantsSnap: Ref.ObjectRef<DataSnapshot?>) {
        // Rebuilt from scratch on each call and published whole.
        val all = mutableMapOf<String, MutableList<Participant>>()
        // match_participants is read first, so its entry wins when both roots hold the same
        // participant key.
        for (root in listOf(matchParticipantsSnap.element, rootParticipantsSnap.element)) for (m in root?.children ?: emptyList()) {
            // A match node without a key is skipped.
            val list = all.getOrPut(m.key ?: continue) { mutableListOf() }
            // Leaf values are skipped, and a participant key already listed for this match is not
            // added again. Example: p1 in both roots plus p2 only in participants gives [p1 from
            // match_participants, p2].
            for (p in m.children) if (p.hasChildren() && list.none { it.key == p.key }) {
                // A missing teamNo counts as team 1.
                list += Participant(p.key ?: "", p.str("ign", "name"), p.str("joinedBy", "uid", "userId"), p.int("teamNo", 1),
                    p.int("kills"), p.num("win"), p.str("userName"), p.str("phone"))
            }
        }
        _allParticipants.value = all
    }

    /** Publishes the user's transactions (newest first), copying each linked request's changed status into its transaction. */
    fun observeUserTransactionsSyncAndPublishTransactions(
        currentTrxSnap: Ref.ObjectRef<DataSnapshot?>, withdrawSnap: Ref.ObjectRef<DataSnapshot?>, topupSnap: Ref.ObjectRef<DataSnapshot?>,
        depositSnap: Ref.ObjectRef<DataSnapshot?>, addMoneySnap: Ref.ObjectRef<DataSnapshot?>, uid: String
    ) {
        // Nothing is published until the user's own transactions snapshot exists. Request
        // snapshots that are still missing just leave statuses unchanged.
        val trxSnap = currentTrxSnap.element ?: return
        _transactions.value = trxSnap.children.map { t ->
            val item = parseTrx(t)
            // Each transaction follows one link, tried in the order requestId, orderId,
            // depositReqId. A deposit id is looked up in deposit_requests and, if absent there, in
            // add_money_requests.
            val request = when {
                item.requestId.isNotBlank() -> withdrawSnap.element?.child(item.requestId)
                item.orderId.isNotBlank() -> topupSnap.element?.child(item.orderId)
                item.depositReqId.isNotBlank() ->
                    depositSnap.element?.child(item.depositReqId)?.takeIf { it.exists() } ?: addMoneySnap.element?.child(item.depositReqId)
                else -> null
            }
            val status = request?.str("status") ?: ""
            // Example: a Pending transaction whose request says approved is shown as approved, and
            // the new status is written back to the transaction. Pending against pending counts as
            // equal and writes nothing, so a status already copied is not written again.
            if (status.isBlank() || status.equals(item.status, true)) item
            else item.copy(status = status).also { database.getReference("transactions/$uid/${item.key}/status").setValue(status) }
        }.reversed()
    }
}
