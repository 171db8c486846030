package com.example.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.FirebaseReset
import com.example.MainActivity
import com.example.createUser
import com.example.idle
import com.example.ref
import com.example.readValue
import com.example.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WalletFlowTest {
    private lateinit var uid: String
    @get:Rule(order = 0) val reset = FirebaseReset { uid = createUser(winning = 100.0) }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun tap(node: SemanticsNodeInteraction) {
        runCatching { node.performScrollTo() }
        node.performClick(); idle(); compose.waitForIdle()
    }
    private fun click(text: String) { compose.waitForText(text); tap(compose.onNodeWithText(text)) }
    /**
     * Buy labels both the list buttons and the dialog's confirm button, so only the dialog's node
     * is taken.
     */
    private fun dialogButton(text: String) = tap(compose.onNode(hasText(text) and hasAnyAncestor(isDialog())))
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]
    private fun toast(text: String) = compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == text }
    private fun set(path: String, v: Any) { ref(path).setValue(v); idle() }
    private fun open(vararg texts: String) { compose.waitForText("Categories"); texts.forEach(::click) }

    @Test fun topUpChecksUidAndWinningThenPlacesOrder() {
        open("SHOP")
        tap(compose.onAllNodesWithText("Buy")[0])
        // A four-digit UID is expected to be rejected.
        type("Free Fire UID", "1234"); dialogButton("Next"); dialogButton("Buy")
        toast("Please enter valid Free Fire UID")
        dialogButton("Cancel")
        set("users/$uid/winning", 10.0)
        tap(compose.onAllNodesWithText("Buy")[0])
        type("Free Fire UID", "123456789"); dialogButton("Next"); dialogButton("Buy")
        toast("Insufficient Winning Balance")
        set("users/$uid/winning", 100.0)
        // The dialog stays open after the balance error, so with winning back at 100, Buy is
        // pressed again in it.
        dialogButton("Buy")
        compose.waitForText("Your order placed successfully")
        dialogButton("OK")
        compose.waitForText("৳15") // the first package, 115 Diamonds, costs 85
        click("History")
        compose.waitForText("Top-Up", substring = true)
    }

    @Test fun addMoneyCreditsAPaymentOnce() {
        open("PROFILE", "My Wallet", "Add Money")
        click("VERIFY PAYMENT")
        toast("Please enter Transaction ID")
        // Index 1 is the second editable field on the screen, the one the transaction ID goes in.
        field(1).performTextReplacement("trx12345ab")
        click("VERIFY PAYMENT")
        toast("৳100 Added Successfully!")
        assertEquals(100.0, (readValue("users/$uid/deposit") as Number).toDouble(), 0.0)
        // The same ID in upper case must be refused as already used, and the deposit must stay
        // 100.
        field(1).performTextReplacement("TRX12345AB")
        click("VERIFY PAYMENT")
        toast("এই ট্রানজেকশন আইডিটি ইতিমধ্যে ব্যবহার করা হয়েছে!")
        field(1).performTextReplacement("NOPE999")
        click("VERIFY PAYMENT")
        compose.waitForText("Transaction Not Found")
        assertEquals(100.0, (readValue("users/$uid/deposit") as Number).toDouble(), 0.0)
    }

    @Test fun withdrawChecksLimitAndNumberThenShowsPending() {
        open("PROFILE", "My Wallet", "Withdraw")
        type("Amount", "40"); click("Submit Withdraw")
        toast("Minimum withdraw limit is ৳50")
        // 40 is under the ৳50 minimum; 60 clears it and fails next on the empty bKash number.
        type("Amount", "60"); click("Submit Withdraw")
        toast("Please enter mobile number")
        type("bKash Number", "01712345678"); click("Submit Withdraw")
        toast("Withdraw Request Submitted!")
        click("History")
        compose.waitForText("Withdraw", substring = true)
        compose.onNodeWithText("Pending").assertExists()
        // 100 − 60 = 40: the amount leaves winning at submission, although the request still shows
        // Pending.
        assertEquals(40.0, (readValue("users/$uid/winning") as Number).toDouble(), 0.0)
    }

    @Test fun readingNotificationsClearsTheBellCount() {
        // The state's value is read again inside each waitUntil, so taking the holder before the
        // UI settles is fine.
        val unread = compose.activity.viewModel.unreadNotificationCount
        compose.waitForText("Categories")
        // Two unread notifications are expected from the seeded data.
        compose.waitUntil(5_000) { unread.value == 2 }
        tap(compose.onNode(hasContentDescription("Notifications")))
        compose.waitForText("Results out")
        click("Notifications")
        compose.waitUntil(5_000) { unread.value == 0 }
    }

    @Test fun logoutFromProfileShowsSignIn() {
        open("PROFILE", "Logout")
        compose.waitForText("LOGIN")
        toast("Logged Out")
    }
}
