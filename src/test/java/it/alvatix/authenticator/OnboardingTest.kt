/*
 * Checks what a fresh start sets up before any account exists: the onboarding texts, including the
 * Arabic language button, the notification channel, exactly one unique work item named
 * approval_check, and a runtime request for POST_NOTIFICATIONS.
 */
package it.alvatix.authenticator

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.work.WorkManager
import HostRule
import it.alvatix.authenticator.notify.Notifications
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val host = HostRule("en")
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(host).around(app)

    @Test
    fun startsOnOnboardingWithChannelWorkAndPermissionRequest() {
        for (text in listOf("Alvatix Authenticator", "Connect to a site", "Scan a QR code", "Enter a key by hand", "العربية")) {
            // assertIsDisplayed fails if the text exists but is not on screen.
            app.onNodeWithText(text).assertIsDisplayed()
        }
        val nm = host.context.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel(Notifications.CHANNEL_ID))
        assertEquals(1, WorkManager.getInstance(host.context).getWorkInfosForUniqueWork("approval_check").get().size)
        // The shadow remembers the last permission request. That request may name other
        // permissions too, so only membership is checked.
        val asked = shadowOf(app.activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
    }
}
