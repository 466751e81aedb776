/*
 * Supplies a 19 dp edit icon, dimmed to 40 percent white, whose accessibility label reuses the
 * rename title string.
 */
package it.alvatix.authenticator.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import it.alvatix.authenticator.R

/**
 * Unlike ClearIcon, DeleteIcon and SearchIcon, it carries a contentDescription, so screen readers
 * announce it.
 */
internal val RenameIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Edit,
        contentDescription = stringResource(R.string.rename_title),
        modifier = Modifier.size(19.dp),
        tint = Color.White.copy(alpha = 0.4f)
    )
}
