/*
 * Two alert dialogs collect the text needed to add an account: a site address for browser pairing,
 * or a site, secret and phone typed by hand. Each keeps what is typed in remembered Compose state
 * and hands it, unchanged and untrimmed, to the caller's callback when Add is pressed. Neither
 * dialog hides itself, so the caller must stop showing it from its callbacks. Both build their
 * inputs with the private Field helper, styled by fieldColors.
 */
package it.alvatix.authenticator.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import it.alvatix.authenticator.R

/** Asks for the site to pair with in the browser. */
@Composable
fun SiteConnectDialog(defaultBase: String, onConnect: (String) -> Unit, onDismiss: () -> Unit) {
    // Seeded from defaultBase only on first composition, so a later defaultBase does not overwrite
    // what the user typed while the dialog stays shown.
    var base by remember { mutableStateOf(defaultBase) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onConnect(base) }) { Text(stringResource(R.string.add)) } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.connect_account)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.connect_hint), color = Color.White.copy(alpha = 0.6f))
                Field(base, { base = it }, R.string.site)
            }
        },
        containerColor = surface,
    )
}

/** Site, secret and phone typed by hand; the caller checks them. */
@Composable
fun ManualKeyDialog(onSave: (String, String, String) -> Unit, onDismiss: () -> Unit) {
    // The site starts prefilled while secret and phone start empty, and an empty value is passed
    // on as is when Add is pressed.
    var base by remember { mutableStateOf("https://alvatix.it") }
    var secret by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onSave(base, secret, phone) }) { Text(stringResource(R.string.add)) } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.manual_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The fields appear in the same order as the arguments of onSave: site, secret,
                // phone.
                Field(base, { base = it }, R.string.site)
                Field(secret, { secret = it }, R.string.manual_secret)
                Field(phone, { phone = it }, R.string.manual_phone)
            }
        },
        containerColor = surface,
    )
}

@Composable
private fun Field(value: String, onChange: (String) -> Unit, label: Int) {
    // Kept to one line and full width. The field shows only what the caller stores back into
    // value, so onChange must update that state or typing is lost.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text(stringResource(label)) },
        colors = fieldColors(),
    )
}

/** White text on the dark dialogs, with the blue accent where the field has focus. */
@Composable
internal fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    cursorColor = primary,
    focusedBorderColor = primary,
    unfocusedBorderColor = Color.White.copy(alpha = 0.2f),
    focusedLabelColor = primary,
)
