/*
 * Draws a stacked lock screen (icon badge, title, subtitle, unlock button) centered on the app
 * background. The composable holds no state of its own; a tap just forwards to the callback, so
 * removing the overlay is up to the caller.
 */
package it.alvatix.authenticator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.alvatix.authenticator.R

/** Full-screen lock screen with a button that calls [onUnlock]. */
@Composable
fun LockOverlay(onUnlock: () -> Unit) {
    // fillMaxSize plus an opaque background makes the Box cover everything beneath it, and
    // Alignment.Center positions the Column as a single unit.
    Box(Modifier.fillMaxSize().background(appBackground), contentAlignment = Alignment.Center) {
        // The Column sizes to its content, so Arrangement.Top only orders the children; the whole
        // stack still ends up vertically centered by the parent Box.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The 88 dp circle uses primary at 14% alpha as a soft halo, and the 44 dp icon fills
            // half its diameter; the null content description marks the icon as decorative for
            // accessibility services.
            Box(
                Modifier.size(88.dp).background(primary.copy(alpha = 0.14f), CircleShape),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Outlined.Lock, null, Modifier.size(44.dp), tint = primary) }
            // The spacers set the vertical rhythm: 18 dp after the icon, 8 dp between the two
            // texts, and 26 dp before the button.
            Spacer(Modifier.height(18.dp))
            Text(stringResource(R.string.locked_title), color = Color.White, fontSize = 20.sp)
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.locked_sub), color = Color.White.copy(alpha = 0.55f), fontSize = 14.sp)
            Spacer(Modifier.height(26.dp))
            // onUnlock is passed straight through as onClick, so each tap calls it once with no
            // debouncing or state check here.
            Button(
                onClick = onUnlock,
                colors = ButtonDefaults.buttonColors(containerColor = primary),
                contentPadding = PaddingValues(horizontal = 28.dp, vertical = 14.dp),
            ) { Text(stringResource(R.string.unlock), fontWeight = FontWeight.Bold, fontSize = 16.sp) }
        }
    }
}
