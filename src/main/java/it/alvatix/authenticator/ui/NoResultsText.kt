/*
 * Renders the no_results string as a centred, dimmed message inside a lazy list item.
 */
package it.alvatix.authenticator.ui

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
 * The LazyItemScope receiver means it can run only inside a lazy list item block; fillMaxWidth
 * lets TextAlign.Center centre the text across the full width, rather than within its own
 * wrap-content bounds.
 */
internal val NoResultsText: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.no_results),
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 24.dp),
        color = Color.White.copy(alpha = 0.4f),
        fontSize = 14.sp,
        textAlign = TextAlign.Center
    )
}
