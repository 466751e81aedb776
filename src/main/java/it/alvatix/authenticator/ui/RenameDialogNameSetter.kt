/*
 * A function object that writes each string it receives into the shared name state.
 */
package it.alvatix.authenticator.ui

import androidx.compose.runtime.MutableState

internal class RenameDialogNameSetter(
    private val nameState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        nameState.value = value
    }
}
