/*
 * Tests the QR scanner. With camera permission granted and one camera registered, opening the
 * scanner makes the app open a Camera, which RecordingCamera keeps. show builds a preview frame
 * from a ZXing QR code and delivers it through the shadow's preview callback. An otpauth QR adds
 * an account directly, a pairing-link QR goes through the site before bob's account appears, and
 * other text is refused. The close button releases the camera, and with no camera registered the
 * app reports that it could not open one.
 */
package it.alvatix.authenticator

import HostRule
import android.Manifest
import android.hardware.Camera
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingCamera::class])
class ScanTest {
    private val web = SiteRule()
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostRule("en")).around(web).around(app)

    @Before
    fun grantCamera() {
        // Runs after the rules have started the activity but before the test body, so the camera
        // exists before the scanner opens.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
    }

    /** The camera's part: a 640x480 NV21 preview frame showing [text] as a QR. */
    private fun show(text: String) {
        // The bit matrix matches the frame's 640x480 size and is indexed as qr[x, y].
        val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 480)
        // NV21 is a full-size luma plane followed by a half-height interleaved chroma plane:
        // 640*480 + 640*240 = 460800 bytes. Filling with 128 leaves the chroma neutral.
        val frame = ByteArray(640 * 480 * 3 / 2) { 128.toByte() }
        // Only the luma plane is drawn: 0 for dark modules and 255 for light ones.
        for (y in 0 until 480) for (x in 0 until 640) frame[y * 640 + x] = if (qr[x, y]) 0 else 255.toByte()
        app.runOnUiThread { shadowOf(RecordingCamera.last).invokePreviewCallback(frame) }
        app.waitForIdle()
    }

    private fun openScanner() {
        // On home the add sheet must open first; onboarding shows the scan button directly.
        if (app.hasText("Add account")) app.onNodeWithText("Add account", useUnmergedTree = true).performClick()
        app.onNodeWithText("Scan a QR code").performClick()
        app.waitForIdle()
    }

    @Test
    fun scansAnOtpauthUriAndAPairingLink() {
        openScanner()
        show("otpauth://totp/Acme:alice?secret=JBFHX9CSUMMI2IFV&issuer=Acme")
        val acme = app.storedAccounts().single()
        assertEquals("Acme" to "alice", acme.name to acme.phone)
        app.waitForCode("JBFHX9CSUMMI2IFV")

        val first = RecordingCamera.last
        openScanner()
        // Reopening the scanner opens a new camera instead of reusing the first.
        assertNotSame(first, RecordingCamera.last)
        show(web.site.pairLink("bob"))
        // The pairing link needs a round trip to the site, so the test waits up to ten seconds for
        // bob's account.
        app.waitUntil(10_000) { app.storedAccounts().any { it.phone == "bob" } }
        assertEquals(web.site.secret("bob"), app.storedAccounts().single { it.phone == "bob" }.secret)
        assertEquals("Account added", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusesOtherTextClosesAndReportsAMissingCamera() {
        openScanner()
        show("hello")
        assertEquals("Invalid or expired pairing code", ShadowToast.getTextOfLatestToast())
        assertTrue(app.storedAccounts().isEmpty())

        openScanner()
        // The scanner's close button is the clickable node without text.
        app.onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)).performClick()
        app.waitForIdle()
        assertFalse(app.hasText("Point the camera at a QR code"))
        // Closing the scanner released the camera it had opened.
        assertTrue(shadowOf(RecordingCamera.last).isReleased)

        // With no camera registered, opening fails: a toast is shown and the scanner screen stays
        // closed.
        ShadowCamera.clearCameraInfo()
        openScanner()
        assertEquals("Couldn't open the camera", ShadowToast.getTextOfLatestToast())
        assertFalse(app.hasText("Point the camera at a QR code"))
    }
}
