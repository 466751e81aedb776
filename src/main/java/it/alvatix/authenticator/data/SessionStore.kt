/*
 * Keeps the session-approval history as one JSON array string in private SharedPreferences, newest
 * first and capped at MAX entries. add reads the current list through all, drops any entry with
 * the same requestId, puts the new record in front and writes everything back through saveAll,
 * while clear deletes the whole key.
 */
package it.alvatix.authenticator.data

import android.content.Context
import android.content.SharedPreferences
import it.alvatix.authenticator.approval.SessionRecord
import org.json.JSONArray

/** Local store of the session-approval history. */
class SessionStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun all(): List<SessionRecord> {
        return try {
            // A missing key, or stored text that fails to parse, yields an empty list instead of
            // an error.
            val raw = prefs.getString(KEY, null) ?: return emptyList()
            val array = JSONArray(raw)
            (0 until array.length()).map { SessionRecord.fromJson(array.getJSONObject(it)) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun add(record: SessionRecord) {
        // Example: with 200 stored records and a new requestId, the oldest record is dropped. A
        // repeated requestId moves to the front rather than appearing twice.
        val next = (listOf(record) + all().filter { it.requestId != record.requestId }).take(MAX)
        saveAll(next)
    }

    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private fun saveAll(list: List<SessionRecord>) {
        val array = JSONArray()
        list.forEach { array.put(it.toJson()) }
        prefs.edit().putString(KEY, array.toString()).apply()
    }

    companion object {
        private const val FILE = "alvatix_sessions"
        private const val KEY = "history_v1"
        private const val MAX = 200
    }
}
