/*
 * Turns a pairing QR payload, or a site and secret typed by hand, into an Account; both routes
 * normalize the base URL and end in build, which derives the id and display name.
 */
package it.alvatix.authenticator.data

import android.net.Uri
import it.alvatix.authenticator.core.Totp

/**
 * Parsing del QR di pairing.
 *
 * Formato QR:
 *   otpauth://totp/<issuer:phone>?secret=<B32>&issuer=<issuer>&base=<url>
 */
object Pairing {

    /**
     * otpauth -> Account completo, oppure null se il formato non e' riconosciuto
     * o se manca il `secret`.
     */
    fun fromOtpauth(raw: String): Account? {
        val s = raw.trim()
        if (!s.startsWith("otpauth://", ignoreCase = true)) return null
        val uri = runCatching { Uri.parse(s) }.getOrNull() ?: return null
        val secret = uri.getQueryParameter("secret")?.trim().orEmpty()
        if (secret.isEmpty()) return null
        // For a path of "Acme:+39123" the phone is "+39123", and "Acme" becomes the issuer only
        // when no issuer parameter is present.
        val path = uri.path?.trimStart('/').orEmpty()
        // path e' "issuer:phone" oppure il solo phone
        val pathPhone = if (path.contains(':')) path.substringAfter(':') else path
        val issuer = uri.getQueryParameter("issuer")?.takeIf { it.isNotBlank() }
            ?: path.substringBefore(':').takeIf { it.isNotBlank() }
            ?: ""
        // A missing base falls back to the default site, then goes through the same normalization
        // as manual input.
        val base = uri.getQueryParameter("base") ?: "https://pairing.example"
        return build(issuer, pathPhone, secret, normalizeBase(base))
    }

    /** Costruisce un account manuale (host+secret) quando non si ha il QR. */
    fun fromManual(site: String, secret: String, phone: String = ""): Account? {
        val cleaned = secret.uppercase().replace(Regex(""), "")
        if (!looksValid(cleaned)) return null
        return build("", phone.trim(), cleaned, normalizeBase(site))
    }

    fun looksValid(secret: String): Boolean {
        val c = secret.uppercase().replace(Regex(""), "")
        // Accepts only secrets of at least 16 characters for which Totp.now runs without throwing
        // and returns a six-character code.
        return c.length >= 16 && runCatching { Totp.now(c) }.getOrNull()?.length == 6
    }

    private fun build(name: String, phone: String, secret: String, base: String): Account {
        val host = runCatching { Uri.parse(base).host }.getOrNull() ?: base
        // With no phone, the id is the first six secret characters plus host: secret
        // "ABCDEFGHIJKLMNOP" on host "site.it" gives "ABCDEF-site.it".
        val idKey = (if (phone.isBlank()) secret.take(6) else phone) + "-" + host
        val displayName = if (name.isNotBlank()) name else host
        return Account(
            id = idKey,
            name = displayName,
            phone = phone,
            email = "",
            secret = secret,
            baseUrl = base,
        )
    }

    private fun normalizeBase(input: String): String {
        val trimmed = input.trim().ifEmpty { "https://pairing.example" }
        val withScheme = if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) trimmed
        else "https://$trimmed"
        return withScheme.trimEnd('/')
    }
}
