/*
 * Builds a message callback; each call launches its own coroutine in scope, so callers never
 * suspend.
 */
package it.alvatix.authenticator.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun ShowSnackbar(scope: CoroutineScope, snackbar: SnackbarHostState): (String) -> Unit {
    return { message -> scope.launch { snackbar.showSnackbar(message) } }
}
