/*
 * Confirm callback that reads the name when invoked and passes it trimmed to onConfirm.
 */
package it.alvatix.authenticator.ui

import androidx.compose.runtime.MutableState

private fun RenameConfirm(name: MutableState<String>, onConfirm: (String) -> Unit): () -> Unit {
    return { onConfirm(name.value.trim()) }
}
