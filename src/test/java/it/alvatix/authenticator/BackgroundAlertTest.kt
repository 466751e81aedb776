/*
 * Runs the background approval path end to end: two accounts are stored, the test site records two
 * sign-ins for one of them, and the unique work named approval_check is made to run. The
 * notifications it posts are found by an id derived from each request id. Tapping an action sends
 * its PendingIntent to ApprovalActionReceiver, and the test reads the outcome back as the
 * request's status on the site. The RuleChain makes host the outer rule, so it is set up before
 * web starts and finished after web stops.
 */
package it.alvatix.authenticator

import HostRule
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import it.alvatix.authenticator.data.AccountStore
import it.alvatix.authenticator.data.Pairing
import it.alvatix.authenticator.notify.ApprovalActionReceiver
import it.alvatix.authenticator.work.ApprovalWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundAlertTest {
    private val host = HostRule("en")
    private val web = SiteRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(host).around(web)

    private val ctx get() = host.context
    private val notifications get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    /**
     * Looks up the notification by the request id's hashCode with the sign bit cleared, so the id
     * is never negative. For example, a hashCode of -5 becomes Int.MAX_VALUE - 4. Gives null when
     * no such notification is showing.
     */
    private fun alert(requestId: String): Notification? = notifications.getNotification(requestId.hashCode() and Int.MAX_VALUE)

    /** The system's part: the periodic work comes due and runs. */
    private fun runPeriodicWork() {
        // single() fails the test unless exactly one work item is registered under that unique
        // name.
        val work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("approval_check").get().single()
        // Marks the period as elapsed, so WorkManager's test driver lets the periodic work run now
        // instead of after its interval.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setPeriodDelayMet(work.id)
    }

    /** Taps an action of the alert, then waits for the receiver's thread to dismiss it. */
    private fun tap(requestId: String, label: String) {
        alert(requestId)!!.actions.single { it.title == label }.actionIntent.send()
        // Sending the PendingIntent only queues the broadcast; idling the main looper delivers it
        // to the receiver.
        shadowOf(Looper.getMainLooper()).idle()
        val until = System.currentTimeMillis() + 10_000
        // The receiver dismisses the alert from another thread, so this polls every 50 ms for up
        // to ten seconds. The assert below fails if the alert is still showing.
        while (alert(requestId) != null && System.currentTimeMillis() < until) Thread.sleep(50)
        assertNull(alert(requestId))
    }

    @Test
    fun alertsEachPendingRequestAndSendsTheTappedDecision() {
        web.site.pairLink("alice")
        // Stored first, this account's site is not the test server, so both alerts below must
        // still appear with it present. fromManual returns null on input it cannot use, hence the
        // !!.
        AccountStore(ctx).upsert(Pairing.fromManual("http://127.0.0.1:9", "JBSWY3DPEHPK3PXPJBSWY3DP", "gone")!!)
        AccountStore(ctx).upsert(Pairing.fromManual(web.site.base(), web.site.secret("alice"), "alice")!!)
        // signIn returns the new request's id, which alert also uses to find its notification.
        val rome = web.signIn("Rome, IT")
        val oslo = web.signIn("Oslo, NO")
        ApprovalWorker.schedule(ctx)
        runPeriodicWork()

        val shown = alert(rome)!!
        assertEquals("Sign-in request", shown.extras.getString(Notification.EXTRA_TITLE))
        // The body joins the sign-in's site and location with a middle dot.
        assertEquals("shop.example · Rome, IT", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertNotNull(alert(oslo))

        tap(rome, "Approve")
        // The site records the decision the receiver posted for that request.
        assertEquals("approve", web.site.status(rome))

        // Another action reaches the receiver but does nothing.
        ctx.sendBroadcast(Intent(ctx, ApprovalActionReceiver::class.java).setAction("other"))
        shadowOf(Looper.getMainLooper()).idle()
        // The unknown action left the other alert in place.
        assertNotNull(alert(oslo))

        // The account was removed since: nothing is sent, the alert still goes.
        AccountStore(ctx).remove(AccountStore(ctx).all().single { it.phone == "alice" }.id)
        tap(oslo, "Deny")
        // The status stays pending because no stored account matches the request any more, yet tap
        // has already checked that the alert was dismissed.
        assertEquals("pending", web.site.status(oslo))
    }
}
