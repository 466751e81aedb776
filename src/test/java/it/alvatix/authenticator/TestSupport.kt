/*
 * Shared helpers for the Robolectric tests. SiteRule starts a SiteStub for each test, and
 * extensions on the compose rule add accounts the way a user would and wait for texts or codes.
 * Robolectric's main-looper clock is paused, so the waits that depend on timers move it one second
 * per check through advance. waitUntil gives up after ten seconds of real time.
 */
package it.alvatix.authenticator

import SiteStub
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import it.alvatix.authenticator.core.Totp
import it.alvatix.authenticator.data.AccountStore
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The site stand-in on a free port of 127.0.0.1 for one test. */
class SiteRule : ExternalResource() {
    lateinit var site: SiteStub
    override fun before() { site = SiteStub(0) }
    override fun after() = site.stop()

    /** Alice signs in to the site from a browser; the site asks her phone. Gives the request's id. */
    fun signIn(location: String, lat: Double? = null, lng: Double? = null) =
        site.login("alice", "shop.example", "203.0.113.7", location, lat, lng, "Firefox", "Linux", "Laptop")
}

/**
 * Uses the unmerged tree, so texts inside merged cards still count. True when any node carries
 * exactly that text.
 */
fun AppRule.hasText(text: String) = onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

fun AppRule.waitForText(text: String) = waitUntil(10_000) { hasText(text) }

/** Robolectric's main-thread clock stands still unless moved: the host's part of time passing. */
fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** Waits for [text] while the clock moves, so that the app's two-second polls run. */
fun AppRule.waitPolling(text: String) = waitUntil(10_000) { advance(1); hasText(text) }

/** Waits until a card shows the secret's current code, as "123 456". */
fun AppRule.waitForCode(secret: String) = waitUntil(10_000) {
    // Each check moves the clock a second so the card can refresh.
    advance(1)
    // The expected code is recomputed on each check, so a code that changes during the wait is
    // still matched.
    hasText(Totp.now(secret).let { it.take(3) + " " + it.drop(3) })
}

/** Adds an account as a user does: (add sheet →) "Enter a key by hand", the three fields, Add. */
fun AppRule.addByHand(site: String, secret: String, phone: String) {
    // Only home has the add sheet; onboarding offers "Enter a key by hand" directly.
    if (hasText("Add account")) onNodeWithText("Add account", useUnmergedTree = true).performClick()
    onNodeWithText("Enter a key by hand").performClick()
    onNodeWithText("Site").performTextReplacement(site)
    onNodeWithText("Secret key").performTextInput(secret)
    onNodeWithText("Phone (optional)").performTextInput(phone)
    onNodeWithText("Add").performClick()
    waitForIdle()
}

/** An account made on the site and added to the app by hand. */
fun AppRule.addSiteAccount(site: SiteStub, phone: String) {
    // pairLink makes the site create the account and its secret, which the next line reads back.
    site.pairLink(phone)
    addByHand(site.base(), site.secret(phone), phone)
}

/**
 * Reads the store directly, without going through the UI.
 */
fun AppRule.storedAccounts() = AccountStore(activity).all()
