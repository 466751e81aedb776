/*
 * Checks pure rules of Totp and Pairing: codes against known vectors, reading the secret out of an
 * otpauth URI, and which URIs and hand-entered values yield an account. No app state is involved,
 * so each assert stands alone.
 */
package it.alvatix.authenticator

import it.alvatix.authenticator.core.Totp
import it.alvatix.authenticator.data.Pairing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    @Test
    fun totpMatchesRfc6238AndFindsTheSecretInAnOtpauthUri() {
        // RFC 6238 appendix B, SHA-1 key "12345678901234567890", last six digits.
        val key = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"
        assertEquals("287082", Totp.atEpoch(key, 59))
        assertEquals("081804", Totp.atEpoch(key, 1111111109))
        // A key that is not valid Base32 gives six dashes rather than throwing.
        assertEquals("------", Totp.atEpoch("18!", 59))
        assertEquals("ABCD", Totp.secretFromOtpauth("otpauth://totp/Acme:bob?issuer=Acme&secret=ABCD"))
        // Without a secret parameter, the input comes back unchanged.
        assertEquals("otpauth://totp/bob?issuer=Acme", Totp.secretFromOtpauth("otpauth://totp/bob?issuer=Acme"))
    }

    @Test
    fun pairingReadsOtpauthAndRefusesWhatItCannotUse() {
        val acc = Pairing.fromOtpauth("otpauth://totp/Acme:alice?secret=JBFHX9CSUMMI2IFV&base=https://site.example/")!!
        // The label's prefix before the colon becomes name and the part after it becomes phone. A
        // base parameter becomes baseUrl, with its trailing slash dropped.
        assertEquals(listOf("Acme", "alice", "https://site.example"), listOf(acc.name, acc.phone, acc.baseUrl))
        // An issuer parameter wins over the label's prefix.
        val bob = Pairing.fromOtpauth("otpauth://totp/Old:bob?issuer=Acme&secret=JBFHX9CSUMMI2IFV")!!
        assertEquals(listOf("Acme", "bob"), listOf(bob.name, bob.phone))
        assertEquals("bob", Pairing.fromOtpauth("otpauth://totp/bob?secret=JBFHX9CSUMMI2IFV")!!.phone)
        // Gives null when the secret is missing, and likewise below when the scheme is not
        // otpauth.
        assertNull(Pairing.fromOtpauth("otpauth://totp/bob?issuer=Acme"))
        assertNull(Pairing.fromOtpauth("https://site.example/?secret=JBFHX9CSUMMI2IFV"))
        assertEquals("https://site.example", Pairing.fromManual("site.example/", "JBFHX9CSUMMI2IFV")!!.baseUrl)
        // This 15-character key is refused, while the 16-character key above is accepted.
        assertNull(Pairing.fromManual("site.example", "JBSWY3DPEHPK3PX"))
    }
}
