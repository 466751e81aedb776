/*
 * Records the outcome of one approval request so it can be stored and read back as JSON. of()
 * builds a record from a live ApprovalRequest, toJson writes it, and fromJson restores it, using
 * missing-key defaults of empty strings and zero time.
 */
package it.alvatix.authenticator.approval

import org.json.JSONObject

/** Record of the decision taken on an approval request. */
data class SessionRecord(
    val requestId: String,
    val accountId: String,
    val host: String,
    val site: String,
    val ip: String,
    val location: String,
    val device: String,
    val os: String,
    val browser: String,
    val decision: String,
    val time: Long
) {
    /**
     * Only the exact string "approve" counts, so any other or empty decision reads as not
     * approved.
     */
    val approved: Boolean get() = decision == "approve"

    /**
     * Uses the same keys that fromJson reads, so a record survives a round trip unchanged.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("requestId", requestId); put("accountId", accountId); put("host", host)
        put("site", site); put("ip", ip); put("location", location); put("device", device)
        put("os", os); put("browser", browser); put("decision", decision); put("time", time)
    }

    companion object {
        fun fromJson(j: JSONObject) = SessionRecord(
            requestId = j.optString("requestId"), accountId = j.optString("accountId"),
            host = j.optString("host"), site = j.optString("site"), ip = j.optString("ip"),
            location = j.optString("location"), device = j.optString("device"), os = j.optString("os"),
            browser = j.optString("browser"), decision = j.optString("decision"), time = j.optLong("time")
        )

        /**
         * Takes the account id and host from the request's account and stamps the current epoch
         * time in milliseconds.
         */
        fun of(request: ApprovalRequest, decision: String) = SessionRecord(
            requestId = request.id, accountId = request.account.id, host = request.account.host, site = request.site,
            ip = request.ip, location = request.location, device = request.device, os = request.os, browser = request.browser,
            decision = decision, time = System.currentTimeMillis()
        )
    }
}
