/*
 * Callback storing the chosen account into the renaming state, replacing any earlier value.
 */
package it.alvatix.authenticator.ui

import androidx.compose.runtime.MutableState
import it.alvatix.authenticator.data.Account

private fun SetRenamingAccount(renaming: MutableState<Account?>): (Account) -> Unit {
    return { account -> renaming.value = account }
}
