/*
 * Periodically fetches the pending sign-in requests of every stored account and posts a
 * notification for each one. schedule registers the job once under a unique name.
 */
package it.alvatix.authenticator.work

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import it.alvatix.authenticator.data.AccountStore
import it.alvatix.authenticator.net.Api
import it.alvatix.authenticator.notify.Notifications
import java.util.concurrent.TimeUnit

/** Background check: alerts each pending sign-in request of every stored account. */
class ApprovalWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    /**
     * Always reports success, so a failed fetch is tried again only at the next period, not
     * through WorkManager's retry backoff.
     */
    override fun doWork(): Result {
        for (account in AccountStore(applicationContext).all()) {
            // One failing account does not stop the others.
            val requests = runCatching { Api.approvalsList(account) }.getOrDefault(emptyList())
            requests.forEach { Notifications.showApproval(applicationContext, it) }
        }
        return Result.success()
    }

    companion object {
        private const val NAME = "approval_check"

        fun schedule(context: Context) {
            // 15 minutes is the shortest period WorkManager accepts. KEEP leaves an existing
            // schedule untouched, so repeated calls do not restart the timer.
            val request = PeriodicWorkRequest.Builder(ApprovalWorker::class.java, 15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
