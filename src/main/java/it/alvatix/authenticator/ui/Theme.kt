/*
 * Holds the app's colours and brushes and applies them as a dark Material colour scheme, so
 * Material components pick up the same blue accent, dark surfaces and white text that the screens
 * use directly.
 */
package it.alvatix.authenticator.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/* ── App colours: dark background, blue accent, white text ───────────────── */

val primary = Color(0xFF3B82F6)
val surface = Color(0xFF111827)
val surfaceHi = Color(0xFF1F2937)
val danger = Color(0xFFEF4444)

/** Code digits. */
val accentGradient = Brush.linearGradient(listOf(Color(0xFF60A5FA), Color(0xFF22D3EE)))

/** Behind every screen. */
val appBackground = Brush.verticalGradient(listOf(Color(0xFF0B1020), surface))

/**
 * The background colour matches the top colour of appBackground.
 */
@Composable
fun AlvatixTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = primary,
            onPrimary = Color.White,
            surface = surface,
            onSurface = Color.White,
            surfaceContainerHigh = surfaceHi,
            background = Color(0xFF0B1020),
            onBackground = Color.White,
            error = danger,
        ),
        content = content,
    )
}
