/*
 * Supplies an outlined delete icon as a composable slot, tinted white at 35 percent opacity.
 */
package it.alvatix.authenticator.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * A null contentDescription marks it as decorative for screen readers.
 */
internal val DeleteIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.DeleteOutline,
        contentDescription = null,
        tint = Color.White.copy(alpha = 0.35f)
    )
}
