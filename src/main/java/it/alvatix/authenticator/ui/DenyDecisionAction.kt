/*
 * Turns a decision callback into a no-argument action that always reports "deny".
 */
package it.alvatix.authenticator.ui

internal class DenyDecisionAction(
    private val onDecision: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDecision("deny")
    }
}
