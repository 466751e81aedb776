/*
 * Checks against a local test site that Api failures reach the caller in their own form: an
 * exception carrying the site's message, an empty list, or false.
 */
package it.alvatix.authenticator

import android.net.Uri
import it.alvatix.authenticator.net.Api
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @get:Rule
    val web = SiteRule()

    @Test
    fun refusalsReachTheCaller() {
        val site = web.site
        val message = runCatching { Api.exchangePairing(site.base(), "no-such-token") }.exceptionOrNull()?.message
        assertEquals("Invalid or expired pairing token.", message)

        val token = Uri.parse(site.pairLink("alice")).getQueryParameter("token")!!
        val account = Api.exchangePairing(site.base(), token)
        site.login("alice", "Acme", "10.0.0.1", "Rome", null, null, "Chrome", "Android", "Pixel")
        assertEquals(1, Api.approvalsList(account).size)
        // A wrong secret gives an empty list rather than an error.
        assertEquals(0, Api.approvalsList(account.copy(secret = "GEZDGNBVGY3TQOJQ")).size)

        // The socket is closed at once, so nothing listens on that port and the decision cannot
        // connect.
        val closed = ServerSocket(0).use { it.localPort }
        assertFalse(Api.approvalsDecide(account.copy(baseUrl = "http://127.0.0.1:$closed"), "x", "approve"))
    }
}
