/*
 * Drives MainActivity under Robolectric against a local test site to check the approval flow end
 * to end. One test approves a request with coordinates and denies one with no location. It checks
 * the sheet fields, the geo URIs sent to maps and the site's recorded status, then checks that the
 * history survives recreation and can be cleared. The other test checks that dismissing keeps the
 * request open from Sessions and that a decision the site refuses leaves it pending.
 */
package it.alvatix.authenticator

import HostRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
import it.alvatix.authenticator.core.Totp
import it.alvatix.authenticator.data.SessionStore
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApprovalsTest {
    private val web = SiteRule()
    private val app = createAndroidComposeRule<MainActivity>()

    /**
     * HostRule is outermost and the app innermost, so the site is running before the activity
     * starts and stops after it.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostRule("en")).around(web).around(app)

    /**
     * Robolectric records started activities instead of launching them, and this reads the URI of
     * the next one.
     */
    private fun openedMap() = shadowOf(app.activity).nextStartedActivity.data.toString()

    @Test
    fun approvesAndDeniesThenKeepsAndClearsTheHistory() {
        app.addSiteAccount(web.site, "alice")
        val first = web.signIn("Rome, IT", 41.9, 12.5)
        app.waitPolling("Rome, IT")
        for (text in listOf("Sign-in request", "on 127.0.0.1", "shop.example", "Firefox · Linux", "Laptop", "203.0.113.7", "Just now")) {
            assertTrue(text, app.hasText(text))
        }
        app.onNodeWithText("Open in maps").performScrollTo().performClick()
        assertEquals("geo:41.9,12.5?q=41.9,12.5", openedMap())
        app.onNodeWithText("Approve").performScrollTo().performClick()
        app.waitForText("Sign-in approved")
        assertEquals("approve", web.site.status(first))

        val second = web.signIn("", null, null)
        // With an empty location and no coordinates, the sheet falls back to the unknown text,
        // which also becomes the map query.
        app.waitPolling("Unknown location")
        app.onNodeWithText("Open in maps").performScrollTo().performClick()
        assertEquals("geo:0,0?q=Unknown%20location", openedMap())
        app.onNodeWithText("Deny").performScrollTo().performClick()
        app.waitForText("Sign-in denied")
        assertEquals("deny", web.site.status(second))

        app.onNodeWithText("Sessions").performClick()
        // Recreating the activity checks that the history comes from storage, not from screen
        // state.
        app.activityRule.scenario.recreate()
        app.onNodeWithText("Sessions").performClick()
        app.waitForText("Approved")
        assertTrue(app.hasText("Denied") && app.hasText("Rome, IT"))
        // The history lists the newest request first.
        assertEquals(listOf(second, first), SessionStore(app.activity).all().map { it.requestId })
        app.onNodeWithText("Clear").performClick()
        app.waitForText("No sign-in requests yet")
        assertTrue(SessionStore(app.activity).all().isEmpty())
    }

    @Test
    fun dismissKeepsTheRequestAndARefusedDecisionLeavesItPending() {
        app.addSiteAccount(web.site, "alice")
        val id = web.signIn("Oslo, NO", null, null)
        app.waitPolling("Sign-in request")
        Espresso.pressBack()
        app.waitForIdle()
        assertFalse(app.hasText("Approve"))
        app.onNodeWithText("Sessions").performClick()
        app.onNodeWithText("Tap to review").performClick()
        app.waitForText("Approve")

        // Decided elsewhere meanwhile: the site refuses the app's decision.
        val conn = URL(web.site.base() + "/api/app/approvals/decide").openConnection() as HttpURLConnection
        conn.doOutput = true
        conn.outputStream.use {
            it.write("phone=alice&code=${Totp.now(web.site.secret("alice"))}&request_id=$id&decision=approve".toByteArray())
        }
        assertEquals(200, conn.responseCode)
        app.onNodeWithText("Deny").performScrollTo().performClick()
        app.waitForText("Couldn't send the decision")
        assertEquals("approve", web.site.status(id))
        assertTrue(app.hasText("Tap to review"))
        // A refused decision adds nothing to the history, and the request stays listed.
        assertTrue(SessionStore(app.activity).all().isEmpty())
    }
}
