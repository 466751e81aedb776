/*
 * Captures location text, an approval request and a Context so that a no-argument action can later
 * pass them to openMap.
 */
package it.alvatix.authenticator.ui

import android.content.Context
import it.alvatix.authenticator.approval.ApprovalRequest

internal class OpenMapAction(
    private val locationText: String,
    private val request: ApprovalRequest,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        openMap(locationText, request, ctx)
    }
}
