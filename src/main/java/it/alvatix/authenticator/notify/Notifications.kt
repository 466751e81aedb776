/*
 * Builds the heads-up alert for an approval request and wires its Deny and Approve buttons to
 * ApprovalActionReceiver. Each button is a broadcast PendingIntent carrying the account id,
 * request id and decision, which the receiver reads back under the same extra keys. The
 * notification id is derived from the request id alone, so cancel can find and dismiss the alert
 * knowing only that id. showApproval calls ensureChannel before every post, so callers need not
 * set up the channel first.
 */
package it.alvatix.authenticator.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import it.alvatix.authenticator.R
import it.alvatix.authenticator.approval.ApprovalRequest

/**
 * Approval alerts: renders a heads-up notification with Approve / Deny actions.
 */
object Notifications {

    const val CHANNEL_ID = "alvatix_approvals"

    const val ACTION_DECIDE = "it.alvatix.authenticator.DECIDE"
    const val EXTRA_ACCOUNT = "account_id"
    const val EXTRA_REQUEST = "request_id"
    const val EXTRA_DECISION = "decision"

    fun ensureChannel(context: Context) {
        // Notification channels exist only on API 26 and above; older versions use the builder's
        // priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.notif_channel),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = context.getString(R.string.notif_channel_desc) }
            // Creating a channel whose id already exists does not duplicate it, so repeated calls
            // are harmless.
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
        }
    }

    /** Show an alert for an approval request. */
    fun showApproval(context: Context, r: ApprovalRequest) {
        ensureChannel(context)
        // Masking with Int.MAX_VALUE clears the sign bit, so a hash of -5 becomes 2147483643 and
        // the id is never negative; cancel must use this same formula.
        val notifId = r.id.hashCode() and Int.MAX_VALUE

        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setContentTitle(context.getString(R.string.notif_title))
            .setContentText(context.getString(R.string.notif_body, r.site, r.location))
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    "${r.site} · ${r.location}\n${r.browser} · ${r.os} · ${r.ip}"
                )
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .addAction(0, context.getString(R.string.deny),
                decideIntent(context, r, "deny", notifId))
            .addAction(0, context.getString(R.string.approve),
                decideIntent(context, r, "approve", notifId))
            .build()

        try {
            NotificationManagerCompat.from(context).notify(notifId, notif)
        } catch (e: SecurityException) {
            // Notification permission not granted; nothing is shown.
        }
    }

    fun cancel(context: Context, requestId: String) {
        NotificationManagerCompat.from(context).cancel(requestId.hashCode() and Int.MAX_VALUE)
    }

    private fun decideIntent(
        context: Context, r: ApprovalRequest, decision: String, notifId: Int,
    ): PendingIntent {
        val intent = Intent(context, ApprovalActionReceiver::class.java).apply {
            action = ACTION_DECIDE
            putExtra(EXTRA_ACCOUNT, r.account.id)
            putExtra(EXTRA_REQUEST, r.id)
            putExtra(EXTRA_DECISION, decision)
        }
        // The request code mixes in the decision so the two buttons get distinct PendingIntents.
        // Intents that differ only in extras count as equal, so with a shared code
        // FLAG_UPDATE_CURRENT would overwrite one button's extras and both would send the same
        // decision.
        return PendingIntent.getBroadcast(
            context,
            (r.id + decision).hashCode() and Int.MAX_VALUE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
