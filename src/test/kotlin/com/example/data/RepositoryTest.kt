/*
 * Exercises MainViewModel against the database reset to its sample data before each test. setUp
 * collects three of the view model's flows on an unconfined scope, so toasts are recorded and the
 * join-key and unread-count values are current when read. Every write is followed by idle() so
 * listeners run before assertions. The done callback stores each operation's Boolean in result,
 * and toasts keeps every message in order, so tests check both the reported outcome and the text
 * shown to the user.
 */
package com.example.data

import androidx.test.core.app.ApplicationProvider
import com.example.FirebaseReset
import com.example.createUser
import com.example.idle
import com.example.readValue
import com.example.ref
import com.example.ui.viewmodel.ActiveDialog
import com.example.ui.viewmodel.MainViewModel
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    @get:Rule val reset = FirebaseReset()
    private lateinit var vm: MainViewModel
    /**
     * Unconfined runs each collector at once on the calling thread, so a toast emitted during a
     * call is already in toasts when the call returns. tearDown cancels the scope so the
     * collectors end with the test.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private val toasts = mutableListOf<String>()
    /**
     * Keeps the last value across calls within one test. So when a later assertion reads false
     * after an earlier true, it shows that the later call did invoke done.
     */
    private var result: Boolean? = null
    private val done: (Boolean) -> Unit = { result = it }

    @Before fun setUp() {
        vm = MainViewModel(ApplicationProvider.getApplicationContext())
        scope.launch { vm.toastEvent.collect { toasts += it } }
        scope.launch { vm.userJoinedMatchKeys.collect {} }
        scope.launch { vm.unreadNotificationCount.collect {} }
        idle()
    }

    @After fun tearDown() = scope.cancel()

    private fun set(path: String, v: Any?) { ref(path).setValue(v); idle() }

    @Test fun readsEveryFlowAndFollowsWrites() {
        // These counts and names come from the sample data the reset loads.
        assertEquals(3, vm.categories.value.size)
        assertEquals(4, vm.matches.value.size)
        assertEquals(listOf(22.0, 40.0, 85.0), vm.topUpPackages.value.map { it.price }.sorted())
        assertEquals(2, vm.appSettings.value.banners.size)
        assertEquals(listOf("rahim", "karim", "sumon"), vm.allUsers.value.map { it.username })
        assertEquals(2, vm.allParticipants.value["match_lw_done"]?.size)
        assertEquals("u_sumon", vm.allParticipants.value["match_duo_1"]?.single()?.joinedBy)
        // No one is signed in after the reset, so userData starts null.
        assertNull(vm.userData.value)
        val uid = createUser(winning = 5.0)
        set("notifications/n3", mapOf("title" to "Yours", "target" to uid))
        set("notifications/n4", mapOf("title" to "Other", "target" to "u_karim"))
        set("notifications/n5", mapOf("title" to "Off", "active" to false))
        set("categories/cat_new/name", "New")
        // n3 targets this user and appears first. n4 targets another user and n5 has active false,
        // so both are left out. The two sample notifications follow.
        assertEquals(listOf("Yours", "Results out", "Welcome"), vm.notifications.value.map { it.title })
        assertEquals(4, vm.categories.value.size)
        // The winning of 5.0 written by createUser reaches userData through users/{uid}.
        assertEquals(5.0, vm.userData.value?.winning)
        vm.signOut(); idle()
        assertNull(vm.userData.value)
    }

    @Test fun signUpWritesUserAndRefusesUsedEmail() {
        vm.signUp("Ali", "ali@example.com", "01712345678", "secret1", done); idle()
        assertEquals(true, result)
        val uid = vm.getCurrentUserId()!!
        // Whole numbers read back as Long through readValue, hence 0L for deposit, winning and
        // totalMatches.
        assertEquals(mapOf("uid" to uid, "username" to "Ali", "email" to "ali@example.com", "phone" to "01712345678",
            "photoUrl" to "", "deposit" to 0L, "winning" to 0L, "totalMatches" to 0L), readValue("users/$uid"))
        vm.signUp("Bob", "ali@example.com", "0171", "secret2", done); idle()
        assertEquals(false, result)
        // The second sign-up reuses the email, so it fails and the auth error text is passed
        // straight through as the toast.
        assertEquals("The email address is already in use by another account.", toasts.last())
    }

    @Test fun signInChecksPassword() {
        createUser(); vm.signOut(); idle()
        vm.signIn("player@example.com", "wrong12", done); idle()
        assertEquals(false, result)
        assertTrue(toasts.last().contains("password is invalid"))
        vm.signIn("player@example.com", "secret1", done); idle()
        assertEquals(true, result)
        assertEquals("Player", vm.userData.value?.username)
    }

    @Test fun bannedOrDeletedUsersAreSignedOut() {
        // Four ways to bar an account: a banned flag on the user record, an entry in banned_users,
        // an entry with a reason in blocked_users, and a deleted user record.
        val bars = listOf<(String) -> Unit>({ set("users/$it/banned", true) }, { set("banned_users/$it", true) },
            { set("blocked_users/$it", mapOf("reason" to "cheating")) }, { set("users/$it", null) })
        bars.forEachIndexed { i, bar ->
            val uid = createUser("p$i@example.com"); vm.signOut(); idle()
            // toasts is cleared after the bar, so the check below proves that a barred sign-in
            // shows only the banned notice and no toast.
            bar(uid); toasts.clear()
            vm.signIn("p$i@example.com", "secret1", done); idle()
            assertEquals(false, result)
            assertNull(vm.currentUser.value)
            assertTrue(vm.bannedNoticeVisible.value && vm.isUserBannedOrDeleted.value)
            assertEquals(emptyList<String>(), toasts)
            // Dismissing clears the notice before the next round checks it again.
            vm.dismissBannedNotice(); idle()
        }
        val uid = createUser("ok@example.com"); vm.signOut(); idle()
        set("banned_users/$uid", "false")
        vm.signIn("ok@example.com", "secret1", done); idle()
        assertEquals(true, result)
        assertFalse(vm.isUserBannedOrDeleted.value || vm.bannedNoticeVisible.value)
        set("blocked_users/$uid", true)
        assertNull(vm.currentUser.value)
        assertTrue(vm.bannedNoticeVisible.value)
    }

    @Test fun passwordResetPhotoProfileAndSignOut() {
        createUser()
        vm.sendPasswordResetEmail("player@example.com", done); idle()
        // Only the address that has an account is recorded. The unknown address reports false
        // through done.
        assertEquals(listOf("player@example.com"), FirebaseAuth.getInstance().passwordResetEmails)
        vm.sendPasswordResetEmail("nobody@example.com", done); idle()
        assertEquals(false, result)
        vm.updatePhotoUrl("http://img/a.png"); idle()
        assertEquals("http://img/a.png", vm.userData.value?.photoUrl)
        // A wrong current password refuses the whole update, so neither the name nor the phone
        // changes.
        vm.updateProfile("Neo", "0180", "", "badpass", "newpass1", done); idle()
        assertEquals(false, result)
        assertEquals("Player", vm.userData.value?.username)
        vm.updateProfile("Neo", "0180", "", "secret1", "newpass1", done); idle()
        assertEquals(true, result)
        assertEquals("Neo" to "0180", vm.userData.value?.let { it.username to it.phone })
        // Signing in again with newpass1 after logout proves the password change was applied.
        vm.logout(); idle()
        assertNull(vm.currentUser.value)
        vm.signIn("player@example.com", "newpass1", done); idle()
        assertEquals(true, result)
    }

    @Test fun joinMatchPaysDepositFirstAndTakesNextTeam() {
        val uid = createUser(deposit = 30.0, winning = 100.0)
        // The total charge here is 60: deposit is spent first, 30 to 0, then winning pays the
        // remaining 30, 100 to 70. totalMatches rises to 1.
        vm.joinMatch("match_duo_1", listOf("A1", "A2"), done); idle()
        assertEquals("Joined as Team 2!", toasts.last())
        val u = vm.userData.value!!
        assertEquals(listOf(0.0, 70.0, 1.0), listOf(u.deposit, u.winning, u.totalMatches.toDouble()))
        assertEquals(22L, readValue("matches/match_duo_1/joined"))
        val mine = vm.allParticipants.value["match_duo_1"]!!.filter { it.joinedBy == uid }
        assertEquals(listOf("A1" to 2, "A2" to 2), mine.map { it.ign to it.teamNo })
        // match_participants/match_duo_1 holds exactly the two new entries, while allParticipants
        // also held the sample's u_sumon entry. allParticipants therefore merges more than this
        // node.
        assertEquals(2, (readValue("match_participants/match_duo_1") as Map<*, *>).size)
        assertEquals(listOf("match_duo_1"), vm.userJoinedMatchKeys.value)
    }

    @Test fun joinRefusesFullMatchAndShortBalance() {
        createUser(deposit = 10.0, winning = 20.0)
        // The full match is refused before the callback runs, and fail() ends the test if it ever
        // does.
        vm.onJoinMatchClick(vm.matches.value.first { it.dbKey == "match_squad_full" }) { fail() }
        assertEquals("Match is Full!", toasts.last())
        // There is no idle() here: the balance refusal and its toast happen within the call
        // itself.
        vm.joinMatch("match_duo_1", listOf("A1", "A2"), done)
        assertEquals("Insufficient Balance", toasts.last())
        set("matches/match_solo_1/joined", 48)
        vm.joinMatch("match_solo_1", listOf("A1"), done); idle()
        assertEquals(false, result)
        assertEquals("Match is Full!", toasts.last())
        assertEquals(30.0, vm.userData.value!!.let { it.deposit + it.winning }, 0.0)
    }

    @Test fun buyTopUpChargesWinningOnly() {
        val uid = createUser(deposit = 500.0, winning = 50.0)
        // pkg_115 costs more than the 50 in winning, so it is refused even with a deposit of 500.
        // Top-ups are charged only to winning.
        vm.buyTopUpPackage(vm.topUpPackages.value.first { it.id == "pkg_115" }, "123456789")
        assertEquals("Insufficient Winning Balance", toasts.last())
        // pkg_50 costs 40, taking winning from 50 to 10. The order records 40 as its amount.
        vm.buyTopUpPackage(vm.topUpPackages.value.first { it.id == "pkg_50" }, "123456789"); idle()
        assertEquals(ActiveDialog.OrderPlaced, vm.activeDialog.value)
        assertEquals(10.0, vm.userData.value?.winning)
        val trx = vm.transactions.value.single()
        // The transaction's uid holds the entered game id, not the account uid.
        assertEquals(listOf("Top-Up", "Pending", "123456789"), listOf(trx.type, trx.status, trx.uid))
        val order = readValue("topup_orders/${trx.orderId}") as Map<*, *>
        assertEquals(listOf("pending", "pkg_50", uid, 40L), listOf(order["status"], order["packageId"], order["userId"], order["amount"]))
    }

    @Test fun withdrawWritesRequestAndFollowsItsStatus() {
        val uid = createUser(deposit = 500.0, winning = 100.0)
        // 200 exceeds the 100 in winning, so it is refused and deposit is never used.
        vm.requestWithdraw(200.0, "0171", "bKash", done)
        assertEquals("Insufficient Winning Balance", toasts.last())
        vm.requestWithdraw(60.0, "0171", "bKash", done); idle()
        assertEquals(40.0, vm.userData.value?.winning)
        val trx = vm.transactions.value.single()
        assertEquals(listOf("Withdraw", "Pending"), listOf(trx.type, trx.status))
        assertEquals(60L, readValue("withdraw_requests/${trx.requestId}/amount"))
        set("withdraw_requests/${trx.requestId}/status", "Approved")
        assertEquals("Approved", vm.transactions.value.single().status)
        assertEquals("Approved", readValue("transactions/$uid/${trx.key}/status"))
    }

    @Test fun requestStatusesSyncFromEveryRequestNode() {
        val uid = createUser()
        set("add_money_requests/r1/status", "Rejected")
        set("topup_orders/o1/status", "completed")
        set("transactions/$uid/t1", mapOf("type" to "Add Money", "depositReqId" to "r1"))
        set("transactions/$uid/t2", mapOf("type" to "Top-Up", "orderId" to "o1", "status" to "Pending"))
        set("transactions/$uid/t3", mapOf("type" to "Bonus", "status" to "Success"))
        // t1 takes Rejected from add_money_requests/r1 even though it had no status of its own.
        // t2's Pending is replaced by completed from topup_orders/o1. t3 has no request behind it
        // and keeps Success. The list comes out as t3, t2, t1.
        assertEquals(listOf("Success", "completed", "Rejected"), vm.transactions.value.map { it.status })
    }

    @Test fun addMoneyByTransactionId() {
        val uid = createUser(deposit = 5.0)
        // The id is trimmed and upper-cased before use, as the used_trx_ids/TRX12345AB key shows.
        // Deposit goes from 5 to 105.
        vm.verifyAutoPayment("bKash", 100.0, " trx12345ab ", done); idle()
        assertEquals("৳100 Added Successfully!", toasts.last())
        assertEquals(105.0, vm.userData.value?.deposit)
        assertEquals(true, readValue("used_trx_ids/TRX12345AB"))
        assertEquals("Add Money", readValue("transactions/$uid/${vm.transactions.value.single().key}/type"))
        // The same id is refused the second time because it is already recorded in used_trx_ids.
        vm.verifyAutoPayment("bKash", 100.0, "TRX12345AB", done); idle()
        assertEquals(false, result)
        assertTrue(toasts.last().startsWith("\u098f\u0987"))
        // An id with no payment record opens the TransactionNotFound dialog, carrying the method
        // and the id as typed.
        vm.verifyAutoPayment("bKash", 10.0, "NOPE1", done); idle()
        assertEquals(ActiveDialog.TransactionNotFound("bKash", "NOPE1"), vm.activeDialog.value)
    }

    @Test fun paymentSearchFindsChildAndGroupRecordsButNotUsedOnes() {
        createUser()
        set("payments/x1", mapOf("trxId" to "ABC111", "amount" to 50))
        set("sms/bkash/y1", mapOf("txid" to "grp222", "amount" to 70.5))
        set("sms/z1", mapOf("trxID" to "USED333", "amount" to 9, "status" to "used"))
        // The lookup ignores case and finds both a record directly under payments and one nested a
        // level deeper under sms/bkash, under the field names trxId and txid. The amounts 50 and
        // 70.5 come from the records, not from the 0.0 passed in, so deposit reaches 120.5.
        for (id in listOf("abc111", "GRP222")) {
            vm.verifyAutoPayment("Nagad", 0.0, id, done); idle()
            assertEquals(true, result)
        }
        assertEquals(120.5, vm.userData.value?.deposit)
        // A record whose status is used is never matched, so the dialog opens instead.
        vm.verifyAutoPayment("Nagad", 0.0, "USED333", done); idle()
        assertEquals(ActiveDialog.TransactionNotFound("Nagad", "USED333"), vm.activeDialog.value)
    }

    @Test fun markingNotificationsReadLowersUnreadCount() {
        createUser()
        // The new user sees two unread sample notifications. Marking n1 brings the count to 1, and
        // marking all brings it to 0.
        assertEquals(2, vm.unreadNotificationCount.value)
        vm.markNotificationAsRead("n1"); idle()
        assertEquals(1, vm.unreadNotificationCount.value)
        vm.markAllNotificationsAsRead(); idle()
        assertEquals(0, vm.unreadNotificationCount.value)
    }
}
