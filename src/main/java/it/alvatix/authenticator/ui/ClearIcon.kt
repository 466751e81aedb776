/*
 * Supplies a close icon as a composable slot, tinted white at half opacity.
 */
package it.alvatix.authenticator.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The contentDescription is null, so screen readers treat the icon as decorative.
 */
internal val ClearIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = null,
        tint = Color.White.copy(alpha = 0.5f)
    )
}
