/*
 * Adds the top bar's two actions to a row, a lock toggle and a language toggle, and each one only
 * forwards its click to the caller's callback.
 */
package it.alvatix.authenticator.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.HomeScreenTopBarActions(
    lockEnabled: Boolean,
    onToggleLock: () -> Unit,
    onToggleLang: () -> Unit,
) {
    IconButton(onClick = onToggleLock) {
        // The icon follows the lockEnabled value passed in, so it switches between closed and open
        // lock only when the caller recomposes with the new value after onToggleLock.
        Icon(
            if (lockEnabled) Icons.Default.Lock else Icons.Default.LockOpen,
            null,
            tint = Color.White.copy(alpha = 0.7f),
        )
    }
    TextButton(onClick = onToggleLang) { LangLabel() }
}
