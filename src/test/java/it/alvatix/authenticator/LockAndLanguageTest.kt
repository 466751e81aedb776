/*
 * Covers the app lock and the language toggle through MainActivity. Turning the lock on waits for
 * a biometric prompt that ShadowBiometricPrompt answers, and the outcome is read from Prefs and
 * the latest toast. Stopping and resuming the activity brings up the locked overlay, which stays
 * until a prompt succeeds. When no biometric or screen lock is available, the lock is refused. The
 * language test sets Arabic in Prefs, recreates the activity, and checks that both the text and
 * the layout direction flip each way.
 */
package it.alvatix.authenticator

import HostRule
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import it.alvatix.authenticator.prefs.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LockAndLanguageTest {
    private val host = HostRule("en")
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(host).around(app)

    /** The top bar's icon buttons: lock (0) and language (1). */
    private fun topBarButton(index: Int) = app.onAllNodes(
        hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and !hasAnyAncestor(hasClickAction()),
    )[index]

    /** The device's part: the user answers the biometric prompt. */
    private fun answer(ok: Boolean) {
        // Idling first lets the app show its prompt, so the shadow has a current session to
        // answer.
        shadowOf(Looper.getMainLooper()).idle()
        // A refusal is given as the user-cancel error.
        if (ok) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        app.waitForIdle()
    }

    @Test
    fun lockTurnsOnAfterThePromptAndTheOverlayStaysUntilUnlocked() {
        app.addByHand("http://127.0.0.1:9", "JBSWY3DPEHPK3PXPJBSWY3DP", "alice")
        topBarButton(0).performClick()
        answer(ok = true)
        assertEquals("App lock is on", ShadowToast.getTextOfLatestToast())
        // The preference is written only after the successful answer.
        assertTrue(Prefs.lockEnabled(host.context))

        // Moving to CREATED and back to RESUMED makes the app ask again; cancelling that prompt
        // must leave the overlay up.
        app.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        answer(ok = false)
        assertTrue(app.hasText("Alvatix is locked"))
        // The overlay's Unlock button asks again, and success removes the overlay.
        app.onNodeWithText("Unlock").performClick()
        answer(ok = true)
        assertFalse(app.hasText("Alvatix is locked"))

        // Tapping the lock button while the lock is on turns it off with no prompt answered.
        topBarButton(0).performClick()
        app.waitForIdle()
        assertFalse(Prefs.lockEnabled(host.context))
    }

    @Test
    fun lockIsRefusedWithoutBiometricOrScreenLock() {
        app.addByHand("http://127.0.0.1:9", "JBSWY3DPEHPK3PXPJBSWY3DP", "alice")
        // Makes BiometricManager report that it cannot authenticate, so the app refuses before any
        // prompt.
        Shadow.extract<ShadowBiometricManager>(app.activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        topBarButton(0).performClick()
        app.waitForIdle()
        assertEquals("Set up a fingerprint or screen lock first", ShadowToast.getTextOfLatestToast())
        assertFalse(Prefs.lockEnabled(host.context))
    }

    /**
     * Waits for text that appears only in that language, then checks the stored choice and the
     * activity configuration's layout direction, which is RTL for Arabic.
     */
    private fun assertLanguage(lang: String, text: String, direction: Int) {
        app.waitForText(text)
        assertEquals(lang, Prefs.lang(host.context))
        assertEquals(direction, app.activity.resources.configuration.layoutDirection)
    }

    @Test
    fun languageSwitchesBothWaysFromOnboardingAndHome() {
        // The stored preference takes effect only once the activity is recreated.
        Prefs.setLang(host.context, "ar")
        app.activityRule.scenario.recreate()
        assertLanguage("ar", "الاتصال بموقع", View.LAYOUT_DIRECTION_RTL)
        // The onboarding's language button is labelled with the other language's name.
        app.onNodeWithText("English").performClick()
        assertLanguage("en", "Connect to a site", View.LAYOUT_DIRECTION_LTR)

        app.addByHand("http://127.0.0.1:9", "JBSWY3DPEHPK3PXPJBSWY3DP", "alice")
        topBarButton(1).performClick()
        // From home, the second top-bar icon switches back to Arabic.
        assertLanguage("ar", "الرموز", View.LAYOUT_DIRECTION_RTL)
    }
}
