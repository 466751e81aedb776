/*
 * Exercises the codes list through MainActivity. Accounts are added through the hand-entry form,
 * and each card shows its current TOTP code as three digits, a space and three digits. Tapping a
 * code copies it without the space. The search field filters by phone and by site host, ignoring
 * case, and each card's rename and remove buttons change the stored accounts. The second test
 * renders CodesTabItemContent on its own, to check that its copy callback receives exactly what
 * reached the clipboard.
 */
package it.alvatix.authenticator

import HostRule
import android.content.ClipboardManager
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import it.alvatix.authenticator.core.Totp
import it.alvatix.authenticator.data.Pairing
import it.alvatix.authenticator.ui.CodesTabItemContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CodesTest {
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostRule("en")).around(app)

    private val alice = "JBSWY3DPEHPK3PXPJBSWY3DP"
    private val bob = "GEZDGNBVGY3TQOJQGEZDGNBV"

    /** The rename and remove buttons of the card that shows [text]. */
    private fun cardButton(text: String, index: Int) =
        app.onAllNodes(hasClickAction() and hasAnyAncestor(hasText(text)))[index]

    /**
     * Clears the field first, so each query replaces the previous one. An empty query just leaves
     * the field cleared, which shows every account again.
     */
    private fun search(query: String) {
        // The only node with a set-text action on this screen is the search field; onNode fails if
        // a dialog's field is open as well.
        val field = app.onNode(hasSetTextAction())
        field.performTextClearance()
        if (query.isNotEmpty()) field.performTextInput(query)
        app.waitForIdle()
    }

    @Test
    fun showsCopiesSearchesRenamesAndRemoves() {
        app.addByHand("http://127.0.0.1:9", alice, "alice")
        // The "Search accounts" hint is absent while only one account exists; it is checked again
        // after the second account is added.
        assertFalse(app.hasText("Search accounts"))
        app.addByHand("http://localhost:9", bob, "bob")
        app.waitForCode(alice)
        app.waitForCode(bob)

        // The card groups the code, so "123456" is shown as "123 456". The clipboard must hold the
        // ungrouped form.
        val shown = Totp.now(alice).let { it.take(3) + " " + it.drop(3) }
        app.onNodeWithText(shown, useUnmergedTree = true).performClick()
        val clip = app.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(shown.replace(" ", ""), clip.getItemAt(0).text.toString())
        app.waitForText("Code copied")

        search("BOB")
        assertTrue(app.hasText("bob"))
        assertFalse(app.hasText("alice"))
        // A query that matches only the site's host still finds bob's card.
        search("LOCALHOST")
        assertTrue(app.hasText("bob"))
        search("nobody")
        assertTrue(app.hasText("No results"))
        search("")
        assertTrue(app.hasText("alice") && app.hasText("bob"))

        // Among the clickable nodes under the card showing the text, index 0 is rename and index 1
        // is remove.
        cardButton("alice", 0).performClick()
        // The dialog's text field is told apart from the search field by having a dialog ancestor.
        app.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Work phone")
        app.onNodeWithText("Save").performClick()
        app.waitForText("Work phone")
        cardButton("Work phone", 0).performClick()
        app.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(" 2")
        // Cancel must discard the " 2" typed into the dialog, so the label stays "Work phone".
        app.onNodeWithText("Cancel").performClick()
        app.waitForIdle()
        assertFalse(app.hasText("Work phone 2"))
        // Recreating the activity shows the label was saved rather than only held in UI state; the
        // host still shows beside the new label.
        app.activityRule.scenario.recreate()
        app.waitForText("Work phone")
        assertTrue(app.hasText("127.0.0.1"))
        assertEquals("Work phone", app.storedAccounts().single { it.phone == "alice" }.label)

        // Removing both accounts brings back onboarding, which shows "Connect to a site".
        cardButton("Work phone", 1).performClick()
        cardButton("bob", 1).performClick()
        app.waitForText("Connect to a site")
        assertTrue(app.storedAccounts().isEmpty())
    }

    @Test
    fun aListItemReportsTheCodeItsCardCopied() {
        val account = Pairing.fromManual("http://127.0.0.1:9", alice, "alice")!!
        // Starts at the same "earlier" text that is passed in, so the assert can only pass if the
        // callback overwrote it with the copied text.
        var reported: String? = "earlier"
        app.runOnUiThread {
            app.activity.setContent {
                LazyColumn { item { CodesTabItemContent(listOf(account), 0, 0, { reported = it }, "earlier", {}, {}) } }
            }
        }
        // Clicking the card, here on its phone text, copies the code.
        app.onNodeWithText("alice").performClick()
        val clip = app.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(clip.getItemAt(0).text.toString(), reported)
    }
}
