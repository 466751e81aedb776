/*
 * Checks the JSON records and the two stores against HostRule's context: how ApprovalRequest reads
 * coordinates and age, SessionRecord's round trip and approved flag, SessionStore's order,
 * replacement and cap, and AccountStore's replacement rule, rename trimming and removal.
 */
package it.alvatix.authenticator

import HostRule
import it.alvatix.authenticator.approval.ApprovalRequest
import it.alvatix.authenticator.approval.SessionRecord
import it.alvatix.authenticator.data.Account
import it.alvatix.authenticator.data.AccountStore
import it.alvatix.authenticator.data.SessionStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordsAndStoresTest {
    @get:Rule
    val host = HostRule()

    private val account = Account("1-site.example", "Acme", "alice", "", "JBSWY3DPEHPK3PXP", "https://site.example")

    private fun record(id: String, decision: String = "approve") =
        SessionRecord(id, account.id, account.host, "Acme", "10.0.0.1", "Rome", "Pixel", "Android", "Chrome", decision, 7)

    @Test
    fun approvalRequestUsesCoordinatesOnlyWhenBothArePresent() {
        // hasCoordinates needs both lat and lng present and non-null.
        fun coords(json: String) = ApprovalRequest.fromJson(JSONObject(json), account).hasCoordinates
        assertTrue(coords("""{"lat":41.9,"lng":12.5}"""))
        assertFalse(coords("{}"))
        assertFalse(coords("""{"lat":null,"lng":12.5}"""))
        assertFalse(coords("""{"lat":41.9}"""))
        // A missing age reads as 0.
        assertEquals(0, ApprovalRequest.fromJson(JSONObject("{}"), account).age)
    }

    @Test
    fun sessionRecordSurvivesJsonAndOnlyApproveIsApproved() {
        val r = record("r1")
        // toJson then fromJson gives back an equal record.
        assertEquals(r, SessionRecord.fromJson(JSONObject(r.toJson().toString())))
        assertTrue(r.approved)
        assertFalse(record("r2", "deny").approved)
        // An empty object does not count as approved.
        assertFalse(SessionRecord.fromJson(JSONObject("{}")).approved)
    }

    @Test
    fun sessionStoreKeepsNewestFirstReplacesTheSameRequestCapsAndClears() {
        val store = SessionStore(host.context)
        // Adding "a" again replaces the earlier "a" and moves it to the front with its new
        // decision, rather than adding a duplicate.
        store.add(record("a")); store.add(record("b")); store.add(record("a", "deny"))
        assertEquals(listOf("a" to "deny", "b" to "approve"), store.all().map { it.requestId to it.decision })
        (1..205).forEach { store.add(record("n$it")) }
        val all = store.all()
        // The 205 new records plus a and b make 207. Only the newest 200 are kept, so n1 to n5, a
        // and b are dropped, leaving n205 first and n6 last.
        assertEquals(200, all.size)
        assertEquals(listOf("n205", "n6"), listOf(all.first().requestId, all.last().requestId))
        store.clear()
        assertEquals(emptyList<SessionRecord>(), store.all())
    }

    @Test
    fun accountStoreReplacesTheSamePhoneAndHostRenamesAndRemoves() {
        val store = AccountStore(host.context)
        val other = account.copy(id = "1-other.example", baseUrl = "https://other.example")
        store.upsert(account); store.upsert(other)
        // Same phone and host as account under a new id: it replaces 1-site.example instead of
        // being added, and now comes after other in the list.
        store.upsert(account.copy(id = "2-site.example", secret = "GEZDGNBVGY3TQOJQ"))
        assertEquals(listOf("1-other.example", "2-site.example"), store.all().map { it.id })
        // Renaming trims the text, so "  Phone A " is stored as "Phone A", which displayName then
        // shows.
        store.rename("2-site.example", "  Phone A ")
        assertEquals("Phone A", store.find("2-site.example")!!.displayName)
        store.remove("1-other.example")
        assertEquals(listOf("2-site.example"), store.all().map { it.id })
        // A baseUrl that cannot be read as a URI is returned unchanged as host.
        assertEquals("not a uri", account.copy(baseUrl = "not a uri").host)
    }
}
