/*
 * Turns a decision callback into a no-argument action that always reports "approve".
 */
package it.alvatix.authenticator.ui

internal class ApproveDecisionAction(
    private val onDecision: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDecision("approve")
    }
}
