package it.alvatix.authenticator.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import it.alvatix.authenticator.data.AccountStore
import it.alvatix.authenticator.net.Api

import kotlin.concurrent.thread

/** Handles Approve/Deny taps directly from the notification. */
class ApprovalActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only the Approve/Deny broadcast built by Notifications.decideIntent is handled; any
        // other action is ignored.
        if (intent.action != Notifications.ACTION_DECIDE) return
        val accountId = intent.getStringExtra(Notifications.EXTRA_ACCOUNT) ?: return
        val requestId = intent.getStringExtra(Notifications.EXTRA_REQUEST) ?: return
        val decision  = intent.getStringExtra(Notifications.EXTRA_DECISION) ?: return

        // PendingResult keeps the process alive for the network call.
        val pending = goAsync()
        // The application context is kept because the receiver's context should not be used after
        // onReceive returns, while the thread outlives it.
        val app = context.applicationContext
        thread {
            try {
                val account = AccountStore(app).find(accountId)
                // An unknown account sends no decision, yet the alert is still dismissed below.
                val sent = account == null || Api.approvalsDecide(account, requestId, decision)
                // The request has been handled; dismiss the alert. One the site didn't take stays, to be tapped again.
                if (sent) Notifications.cancel(app, requestId)
            } finally {
                // finish() must run even if the call throws, or the broadcast is never marked
                // complete.
                pending.finish()
            }
        }
    }
}
