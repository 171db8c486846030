package com.example.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.FirebaseReset
import com.example.MainActivity
import com.example.createUser
import com.example.idle
import com.example.ref
import com.example.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class MatchFlowTest {
    private lateinit var uid: String
    @get:Rule(order = 0) val reset = FirebaseReset { uid = createUser(deposit = 70.0) }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A participant entry under key mine with joinedBy = uid; after it, the room dialog shows
     * credentials and My Matches lists the match, as the tests below expect.
     */
    private fun join(match: String) { ref("match_participants/$match/mine").setValue(mapOf("ign" to "Me", "joinedBy" to uid, "teamNo" to 5)); idle() }

    private fun tap(node: SemanticsNodeInteraction) { node.performClick(); idle(); compose.waitForIdle() }
    private fun click(text: String) = tap(compose.onNodeWithText(text))
    /**
     * Several cards carry Join, Room and Prize buttons, so the button is picked among the
     * descendants of the node showing the card's title.
     */
    private fun cardButton(title: String, label: String) = tap(compose.onNode(hasText(label) and hasAnyAncestor(hasText(title))))

    private fun home() = compose.waitForText("Categories")
    /**
     * Waits first because listed data reaches the UI through posted callbacks and may not be
     * composed yet.
     */
    private fun open(text: String) { compose.waitForText(text); click(text) }
    /**
     * onNodeWithText fails on a missing node, so absence is checked as a count of zero.
     */
    private fun absent(text: String) = compose.onAllNodesWithText(text).assertCountEquals(0)
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test fun categoryListsItsActiveMatchesJoinedFirst() {
        // The duo match gets a far-future time and must still be listed, below the solo match the
        // user joined.
        ref("matches/match_duo_1/time").setValue("25 Dec 2030 09:00 PM")
        join("match_solo_1")
        home()
        compose.onNodeWithText("Lone Wolf").assertExists()
        open("BR Match")
        compose.waitForText("BR Duo Clash")
        // Top edges in root coordinates: a smaller value is higher on screen, so the joined match
        // must come first.
        val top = { t: String -> compose.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("BR Solo Night") < top("BR Duo Clash"))
        // CS Squad Cup is found under Clash Squad in the next test, so it must not appear under BR
        // Match.
        absent("CS Squad Cup")
    }

    @Test fun joinChecksFullAndBalanceAndSendsSelectedNames() {
        home()
        open("Clash Squad")
        cardButton("CS Squad Cup", "Join")
        assertEquals("Match is Full!", toast())
        click("Clash Squad")
        open("BR Match")
        cardButton("BR Duo Clash", "Join")
        compose.waitForText("Match Joining")
        click("Duo (2)")
        // Duo (2) gives two editable fields; they are addressed by their order in the tree.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Ali")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Babu")
        click("🚀 Play Battle")
        compose.waitForText("BR Duo Clash")
        assertEquals("Joined as Team 2!", toast())
        // The deposit falls from 70 to 10, so joining with two players took 60.
        assertEquals(10.0, compose.activity.viewModel.userData.value!!.deposit, 0.0)
        compose.onNode(hasText("Joined") and hasAnyAncestor(hasText("BR Duo Clash"))).assertExists()
        val mine = compose.activity.viewModel.allParticipants.value["match_duo_1"]!!.filter { it.joinedBy == uid }
        assertEquals(listOf("Ali", "Babu"), mine.map { it.ign }.sorted())
        cardButton("BR Solo Night", "Join")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Ali")
        click("🚀 Play Battle")
        assertEquals("Insufficient Balance", toast())
    }

    @Test fun roomNeedsJoinAndPrizeShowsItsText() {
        join("match_duo_1")
        home()
        open("BR Match")
        cardButton("BR Duo Clash", "Room")
        compose.waitForText("Room ID: 4455667\nPassword: gcz2030")
        click("OK")
        // Not joined here, so the dialog shows the hint and a Cancel button instead of
        // credentials.
        cardButton("BR Solo Night", "Room")
        compose.waitForText("Join this match first to get its room ID and password.")
        click("Cancel")
        cardButton("BR Duo Clash", "Prize")
        compose.waitForText("1st team: 400, 2nd team: 200, per kill 15")
    }

    @Test fun myMatchesListsJoinedActiveAndResultsShowTeams() {
        join("match_duo_1")
        home()
        click("MATCHES")
        compose.waitForText("BR Duo Clash")
        absent("BR Solo Night"); absent("Lone Wolf Final")
        click("RESULT")
        compose.waitForText("Lone Wolf Final")
        absent("BR Duo Clash")
        tap(compose.onNode(hasText("Result") and hasClickAction()))
        compose.waitForText("Match Result")
        compose.onNodeWithText("TEAM 1").assertExists()
        compose.onNodeWithText("RahimFF").assertExists()
        compose.onNodeWithText("Kills: 7 • Win: ৳135").assertExists()
        compose.onNodeWithText("Kills: 3 • Win: ৳15").assertExists()
    }

    @Test fun leaderboardRanksByWinningAndRulesShowEachCategory() {
        ref("users/$uid/winning").setValue(700.0)
        home()
        click("PROFILE")
        open("Leaderboard")
        compose.waitForText("You")
        // With winning set to 700, the user's row is expected at rank 2.
        compose.onNodeWithText("2").assertExists()
        click("Leaderboard")
        open("Rules")
        listOf("BR Match" to "Full map.", "Clash Squad" to "4 vs 4", "Lone Wolf" to "1 vs 1").forEach { (name, rule) ->
            click("$name RULES")
            compose.onNodeWithText(rule, substring = true).assertExists()
        }
    }
}
