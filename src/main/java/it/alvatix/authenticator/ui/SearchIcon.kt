/*
 * Supplies a search icon as a composable slot, tinted white at half opacity to match ClearIcon.
 */
package it.alvatix.authenticator.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Its null contentDescription leaves it decorative for screen readers.
 */
internal val SearchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = null,
        tint = Color.White.copy(alpha = 0.5f)
    )
}
