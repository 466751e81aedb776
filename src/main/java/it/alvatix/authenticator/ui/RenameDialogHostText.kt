/*
 * Wraps an account as a composable function object that shows its host as dim white text at 40%
 * opacity.
 */
package it.alvatix.authenticator.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import it.alvatix.authenticator.data.Account

internal class RenameDialogHostText(
    private val account: Account,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(account.host, color = Color.White.copy(alpha = 0.4f))
    }
}
