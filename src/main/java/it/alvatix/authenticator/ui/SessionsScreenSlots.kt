package it.alvatix.authenticator.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.alvatix.authenticator.R

/**
 * Shared composable lambdas of the sessions screen.
 */
internal object SessionsScreenSlots {

    // Label of the button that clears the login history.
    internal val ClearLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.clear),
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 12.5.sp
        )
    }

    // Centered placeholder shown when the login history is empty.
    internal val NoHistoryText: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.no_history),
            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
            color = Color.White.copy(alpha = 0.35f),
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
    }
}
