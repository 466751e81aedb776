/*
 * Tests pairing through the browser. The app opens the site's /app/pair page. The test then plays
 * the browser: it fetches that page without following redirects and hands the redirect's link back
 * to MainActivity through onNewIntent. The site's link makes the app store an account with the
 * site's secret and a phone such as user1, and a code then appears. SiteRule sits inside HostRule
 * and outside the compose rule, so the server is up before the activity starts. A third test
 * covers keys entered by hand.
 */
package it.alvatix.authenticator

import HostRule
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val web = SiteRule()
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostRule("en")).around(web).around(app)

    /** The browser's part: open the page the app launched, hand its alvatix:// redirect back to the app. */
    private fun browse(): Uri {
        // nextStartedActivity removes the intent it returns, so each call sees the next launch.
        // The first test passes the site with a trailing slash, yet the opened URL has none.
        val opened = shadowOf(app.activity).nextStartedActivity
        assertEquals("${web.site.base()}/app/pair", opened.data.toString())
        val conn = URL(opened.data.toString()).openConnection() as HttpURLConnection
        // Redirects are not followed so the Location header, which points at the app's own link
        // scheme, can be read.
        conn.instanceFollowRedirects = false
        assertEquals(302, conn.responseCode)
        return Uri.parse(conn.getHeaderField("Location"))
    }

    private fun handBack(link: Uri) = app.runOnUiThread {
        val launch = app.activity.intent
        // Delivers the link as the browser would when it reopens the running activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app.activity, Intent(Intent.ACTION_VIEW, link))
        app.activity.intent = launch // ActivityScenario knows its activity by the launch intent
    }

    private fun connect(site: String) {
        app.onNodeWithText("Connect to a site").performClick()
        // Replacing rather than typing overwrites whatever the Site field already holds.
        app.onNodeWithText("Site").performTextReplacement(site)
        app.onNodeWithText("Add").performClick()
        app.waitForIdle()
    }

    @Test
    fun connectsThroughTheBrowserFromOnboardingAndFromTheAddSheet() {
        connect(web.site.base() + "/")
        val link = browse()
        // The same link with its query replaced by a token the site refuses must store nothing.
        handBack(link.buildUpon().clearQuery().appendQueryParameter("token", "refused").build())
        app.waitForIdle()
        assertTrue(app.storedAccounts().isEmpty())

        // The genuine link pairs. The site names the first account user1 and the next one user2.
        handBack(link)
        app.waitForText("user1")
        val first = app.storedAccounts().single()
        assertEquals(web.site.secret("user1"), first.secret)
        assertEquals(web.site.base(), first.baseUrl)
        app.waitForCode(first.secret)

        // On home, the add sheet offers the same connect button; this time the site is given
        // without a slash.
        app.onNodeWithText("Add account", useUnmergedTree = true).performClick()
        connect(web.site.base())
        handBack(browse())
        app.waitForText("user2")
        assertEquals(2, app.storedAccounts().size)
    }

    @Test
    fun pairsWithTheChosenSiteWhenTheLinkComesBackToAFreshActivity() {
        connect(web.site.base())
        val link = browse()
        // Recreating between the browser launch and the return checks that the chosen site still
        // pairs in a new activity.
        app.activityRule.scenario.recreate()
        app.waitForIdle()
        handBack(link)
        app.waitForText("user1")
        assertEquals(web.site.base(), app.storedAccounts().single().baseUrl)
    }

    @Test
    fun addsAKeyByHandAndRefusesAShortOne() {
        // The three-character key is refused with the same toast used for bad pairing codes.
        app.addByHand(web.site.base(), "ABC", "alice")
        assertEquals("Invalid or expired pairing code", ShadowToast.getTextOfLatestToast())
        assertTrue(app.storedAccounts().isEmpty())

        app.addByHand(web.site.base(), "JBSWY3DPEHPK3PXPJBSWY3DP", "alice")
        assertEquals("Account added", ShadowToast.getTextOfLatestToast())
        app.waitForCode("JBSWY3DPEHPK3PXPJBSWY3DP")
        app.onNodeWithText("alice").assertExists()
    }
}
