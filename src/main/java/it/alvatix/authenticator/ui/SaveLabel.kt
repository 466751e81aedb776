package it.alvatix.authenticator.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import it.alvatix.authenticator.R

/**
 * Save label for a RowScope slot, drawn in the primary colour.
 */
internal val SaveLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.save),
        color = primary
    )
}
