/*
 * Holds one pending approval request parsed from a JSON object and bound to the local Account it
 * belongs to. fromJson reads every field leniently, so a missing key yields an empty string or
 * zero instead of an exception.
 */
package it.alvatix.authenticator.approval

import it.alvatix.authenticator.data.Account

import org.json.JSONObject

/** A pending approval request for an account. */
data class ApprovalRequest(
    val id: String,
    val site: String,
    val ip: String,
    val location: String,
    val lat: Double?,
    val lng: Double?,
    val browser: String,
    val os: String,
    val device: String,
    val ref: String,
    val age: Int,
    val account: Account
) {
    val hasCoordinates: Boolean get() = lat != null && lng != null

    companion object {
        /**
         * lat and lng become null when the key is absent or JSON null, which makes hasCoordinates
         * false if either one is missing.
         */
        fun fromJson(j: JSONObject, account: Account): ApprovalRequest = ApprovalRequest(
            id = j.optString("id"),
            site = j.optString("site"),
            ip = j.optString("ip"),
            location = j.optString("location"),
            lat = if (j.has("lat") && !j.isNull("lat")) j.optDouble("lat") else null,
            lng = if (j.has("lng") && !j.isNull("lng")) j.optDouble("lng") else null,
            browser = j.optString("browser"),
            os = j.optString("os"),
            device = j.optString("device"),
            ref = j.optString("ref"),
            age = j.optInt("age"),
            account = account
        )
    }
}
