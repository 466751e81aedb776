/*
 * Returns a result callback that launches a coroutine showing one of three snackbar texts.
 */
package it.alvatix.authenticator.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun DecisionResult(scope: CoroutineScope, snackbar: SnackbarHostState, decision: String, approved: String, denied: String, failed: String): (Boolean) -> Unit {
    return { success ->
        scope.launch {
            // Failure shows failed; success shows approved only when decision is exactly
            // "approve", otherwise denied.
            snackbar.showSnackbar(if (success) (if (decision == "approve") approved else denied) else failed)
        }
    }
}
