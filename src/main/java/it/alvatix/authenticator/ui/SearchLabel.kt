package it.alvatix.authenticator.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import it.alvatix.authenticator.R

// Search field placeholder
internal val SearchLabel: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.search_hint),
        color = Color.White.copy(alpha = 0.4f)
    )
}
