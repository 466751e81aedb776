package it.alvatix.authenticator.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import it.alvatix.authenticator.R

/**
 * Cancel label for a RowScope slot, in plain white rather than primary like save.
 */
internal val CancelLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.cancel),
        color = Color.White
    )
}
