/*
 * Wraps the view model's history clearing in a no-argument callback.
 */
package it.alvatix.authenticator.ui

private fun ClearHistory(vm: AppViewModel): () -> Unit {
    return { vm.clearHistory() }
}
