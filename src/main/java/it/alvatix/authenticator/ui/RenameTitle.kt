/*
 * Supplies the rename title text as a composable slot, in plain white.
 */
package it.alvatix.authenticator.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import it.alvatix.authenticator.R

/**
 * stringResource resolves the text during composition, so it follows the current locale.
 */
internal val RenameTitle: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.rename_title),
        color = Color.White
    )
}
