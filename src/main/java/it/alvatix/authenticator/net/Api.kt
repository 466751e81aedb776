/*
 * Talks to an account's server through OkHttp, using form-encoded POSTs with JSON replies.
 * exchangePairing turns a pairing token into an Account that holds the TOTP secret and base URL.
 * approvalsList and approvalsDecide then authenticate each call with the account's phone and a
 * fresh Totp.now code from that secret, so pairing must come first. One shared client with
 * 15-second connect and read timeouts serves every call.
 */
package it.alvatix.authenticator.net

import it.alvatix.authenticator.approval.ApprovalRequest
import it.alvatix.authenticator.core.Totp
import it.alvatix.authenticator.data.Account
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit

/**
 * Synchronous network client.  Call these from a background thread or a
 * coroutine on Dispatchers.IO — never from the main thread.
 */
object Api {

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    class ApiException(message: String) : Exception(message)

    /** Exchange the pairing token for the account details + OTP secret. */
    fun exchangePairing(base: String, token: String): Account {
        val body = FormBody.Builder()
            .add("pairing_token", token)
            .add("base_url", base)
            .build()
        val req = Request.Builder()
            .url("$base/api/app/pair/exchange")
            .header("Accept", "application/json")
            .post(body)
            .build()
        client.newCall(req).execute().use { resp ->
            val json = JSONObject(resp.body?.string().orEmpty().ifEmpty { "{}" })
            if (!resp.isSuccessful || !json.optBoolean("ok")) {
                // The server's message is used when the key is present. Otherwise the message
                // carries the HTTP status, for example "Pairing failed (500).".
                throw ApiException(json.optString("message", "Pairing failed (${resp.code})."))
            }
            val acc = json.optJSONObject("account") ?: JSONObject()
            var secret = json.optString("secret")
            if (secret.isEmpty()) {
                // When no plain secret is sent, it is taken from an otpauth URI instead.
                secret = Totp.secretFromOtpauth(json.optString("otpauth_uri"))
            }
            if (secret.isEmpty()) throw ApiException("Server did not return a secret.")

            val host = try { URI(base).host } catch (e: Exception) { base }
            return Account(
                id = "${acc.opt("id")}-$host",
                name = acc.optString("name").ifBlank { host },
                phone = acc.optString("phone"),
                email = acc.optString("email"),
                secret = secret,
                baseUrl = base,
            )
        }
    }

    /** List approval requests for this account. */
    @Throws(IOException::class, JSONException::class)
    fun approvalsList(account: Account): List<ApprovalRequest> {
        val body = FormBody.Builder()
            .add("phone", account.phone)
            .add("code", Totp.now(account.secret))
            .build()
        val req = Request.Builder()
            .url("${account.baseUrl}/api/app/approvals/list")
            .header("Accept", "application/json")
            .post(body)
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return emptyList()
            val json = JSONObject(resp.body?.string().orEmpty().ifEmpty { "{}" })
            if (!json.optBoolean("ok")) return emptyList()
            val arr = json.optJSONArray("requests") ?: return emptyList()
            return (0 until arr.length()).map {
                // Each request is bound to the account it was fetched for.
                ApprovalRequest.fromJson(arr.getJSONObject(it), account)
            }
        }
    }

    /** Send a decision for an approval request. Returns true on success. */
    fun approvalsDecide(
        account: Account,
        requestId: String,
        decision: String,
    ): Boolean {
        val body = FormBody.Builder()
            .add("phone", account.phone)
            .add("code", Totp.now(account.secret))
            .add("request_id", requestId)
            .add("decision", decision)
            .build()
        val req = Request.Builder()
            .url("${account.baseUrl}/api/app/approvals/decide")
            .header("Accept", "application/json")
            .post(body)
            .build()
        // Every failure, including network and parse exceptions, becomes false. approvalsList
        // instead lets such exceptions through.
        return try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return false
                val json = JSONObject(resp.body?.string().orEmpty().ifEmpty { "{}" })
                json.optBoolean("ok")
            }
        } catch (e: Exception) {
            false
        }
    }
}
