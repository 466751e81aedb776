package it.alvatix.authenticator.data

import java.net.URI
import org.json.JSONObject

/** Un account 2FA pairato. */
data class Account(
    val id: String,          // chiave stabile dell'account
    val name: String,        // nome mostrato in app
    val phone: String,
    val email: String,
    val secret: String,      // Base32 del TOTP
    val baseUrl: String,     // URL del sito di riferimento
    val label: String = "",  // etichetta utente opzionale ("Telefono A"), vuota = usa host
) {
    val host: String get() = try { URI(baseUrl).host ?: baseUrl } catch (e: Exception) { baseUrl }
    val displayName: String get() = label.ifBlank { host }

    fun toJson(): JSONObject = JSONObject().apply {
        put("", id); put("name", name); put("phone", phone)
        put("email", email); put("secret", secret); put("baseUrl", baseUrl)
        put("label", label)
    }

    companion object {
        fun fromJson(j: JSONObject) = Account(
            id = j.optString(""), name = j.optString("name"),
            phone = j.optString("phone"), email = j.optString("email"),
            secret = j.optString("secret"), baseUrl = j.optString("baseUrl"),
            label = j.optString("label"),
        )
    }
}
