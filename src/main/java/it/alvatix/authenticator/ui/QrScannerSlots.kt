package it.alvatix.authenticator.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Shared composable lambdas of the QR scanner screen.
 */
internal object QrScannerSlots {

    // White close icon without content description.
    internal val CloseIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = null, tint = Color.White)
    }
}
