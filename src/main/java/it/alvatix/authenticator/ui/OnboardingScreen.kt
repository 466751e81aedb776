/*
 * Lists the ways to add an account, both as the full first screen and as a bottom sheet on the
 * home screen. OnboardingScreen and AddAccountSheet share AddOptions, which draws three tappable
 * OptionCard rows for site connect, QR scan and manual entry. On the first screen the connect
 * choice opens SiteConnectDialog first and calls onSignIn only with the typed address. The sheet
 * instead passes the tap straight to its caller. The language button shows the lang_name text and
 * leaves switching to onToggleLang.
 */
package it.alvatix.authenticator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.alvatix.authenticator.R

/** First screen while no account is stored: the three ways to add one, and the language button. */
@Composable
fun OnboardingScreen(
    recovered: Boolean,
    onSignIn: (String) -> Unit,
    onScan: () -> Unit,
    onManual: () -> Unit,
    onToggleLang: () -> Unit,
) {
    // True while the site dialog is shown. As plain remember state it does not survive activity
    // recreation.
    var askSite by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().padding(24.dp)) {
        // Aligned to the top-right corner of the padded box, apart from the centred column.
        TextButton(onClick = onToggleLang, modifier = Modifier.align(Alignment.TopEnd)) { LangLabel() }
        Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stringResource(R.string.app_name), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.onboarding_sub), color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
            Spacer(Modifier.height(28.dp))
            AddOptions(onConnect = { askSite = true }, onScan = onScan, onManual = onManual)
        }
    }
    // askSite is cleared before onSignIn runs, so the dialog is gone whatever that callback does.
    // Dismissing only clears the flag.
    if (askSite) {
        SiteConnectDialog(
            defaultBase = "https://alvatix.it",
            onConnect = { askSite = false; onSignIn(it) },
            onDismiss = { askSite = false },
        )
    }
}

/** Bottom sheet of the home screen's add button, with the same three choices. */
@Composable
fun AddAccountSheet(onSignIn: () -> Unit, onScan: () -> Unit, onManual: () -> Unit, onDismiss: () -> Unit) {
    // Uses the default sheet state, so unlike the approval sheet it may open partly expanded.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = surface) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp)) {
            Text(stringResource(R.string.add_account), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            // There is no site dialog here, because onSignIn takes no address and choosing connect
            // goes straight to the caller.
            AddOptions(onConnect = onSignIn, onScan = onScan, onManual = onManual)
        }
    }
}

@Composable
fun LangLabel() {
    Text(stringResource(R.string.lang_name), fontWeight = FontWeight.Bold)
}

@Composable
private fun AddOptions(onConnect: () -> Unit, onScan: () -> Unit, onManual: () -> Unit) {
    // Both callers show the choices in the same order: connect, scan, manual.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OptionCard(Icons.Default.Language, R.string.opt_connect, R.string.opt_connect_sub, onConnect)
        OptionCard(Icons.Default.QrCodeScanner, R.string.opt_scan, R.string.opt_scan_sub, onScan)
        OptionCard(Icons.Default.Key, R.string.opt_manual, R.string.opt_manual_sub, onManual)
    }
}

@Composable
private fun OptionCard(icon: ImageVector, title: Int, sub: Int, onClick: () -> Unit) {
    // Background and border share the 16 dp corner shape. Clickable comes before padding, so the
    // padded area is part of the tap target too.
    Row(
        Modifier.fillMaxWidth()
            .background(surfaceHi.copy(alpha = 0.6f), RoundedCornerShape(16.dp))
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 42 dp tinted square with the 22 dp icon centred in it. The icon has no content
        // description, so screen readers announce only the two texts.
        Box(Modifier.size(42.dp).background(primary.copy(alpha = 0.16f), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(22.dp), tint = primary)
        }
        Spacer(Modifier.width(14.dp))
        Column {
            Text(stringResource(title), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(sub), color = Color.White.copy(alpha = 0.55f), fontSize = 12.sp)
        }
    }
}
