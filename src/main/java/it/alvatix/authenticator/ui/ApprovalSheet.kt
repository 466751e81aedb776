/*
 * A modal bottom sheet shows one sign-in request's details and lets the user deny or approve it,
 * or look up its place in a maps app. ApprovalSheet lays out label and value rows through Detail,
 * builds the click handlers for the map and decision buttons from the request and callbacks, and
 * reports dismissal through onDismiss. openMap turns the request into a geo URI and starts
 * whatever activity handles it, ignoring any failure to do so.
 */
package it.alvatix.authenticator.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.alvatix.authenticator.R
import it.alvatix.authenticator.approval.ApprovalRequest

/** Details of one sign-in request, with Deny and Approve. */
@Composable
fun ApprovalSheet(request: ApprovalRequest, onDismiss: () -> Unit, onDecide: (String) -> Unit) {
    val ctx = LocalContext.current
    // A blank location becomes the localised unknown-location text. The same text is shown and,
    // when there are no coordinates, used as the map search, so an empty location searches for
    // that phrase.
    val locationText = request.location.ifBlank { stringResource(R.string.location_unknown) }
    // Fully open, so that Deny and Approve are in view at once.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = surface) {
        // The column scrolls so the buttons stay reachable on short screens, and the bottom
        // padding keeps them clear of the sheet edge.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 28.dp)) {
            Text(stringResource(R.string.signin_request), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            Text(stringResource(R.string.on_host, request.account.host), color = Color.White.copy(alpha = 0.55f), fontSize = 13.sp)
            Spacer(Modifier.height(14.dp))
            // An empty site falls back to the account host, so this row is not left blank for that
            // case.
            Detail(R.string.site, request.site.ifBlank { request.account.host })
            Detail(R.string.f_browser, "${request.browser} · ${request.os}")
            Detail(R.string.f_device, request.device)
            Detail(R.string.f_location, locationText)
            // The map handler is built from the same three values that openMap takes.
            TextButton(OpenMapAction(locationText, request, ctx)) { Text(stringResource(R.string.open_in_maps), color = primary) }
            Detail(R.string.f_ip, request.ip)
            Detail(R.string.f_requested, relativeTime(request.age.toLong()))
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.warn_not_you), color = danger, fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Equal weights give each button half of the row, and each button hands onDecide
                // to its own action object.
                OutlinedButton(DenyDecisionAction(onDecide), Modifier.weight(1f)) {
                    Text(stringResource(R.string.deny), color = danger, fontWeight = FontWeight.Bold)
                }
                Button(ApproveDecisionAction(onDecide), Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = primary)) {
                    Text(stringResource(R.string.approve), fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
private fun Detail(label: Int, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(label), color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
        // The fixed 12 dp gap stays even when the label and value are long, while the weighted
        // spacer after it takes the leftover width and pushes the value to the right edge.
        Spacer(Modifier.width(12.dp))
        Spacer(Modifier.weight(1f))
        Text(value, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Shows the request's place in a maps app: at its coordinates when it has them, else a search. */
fun openMap(locationText: String, request: ApprovalRequest, ctx: Context) {
    // With coordinates, e.g. lat 41.9 and lng 12.5, the URI is geo:41.9,12.5?q=41.9,12.5, which
    // centres on and marks that point. Otherwise it is geo:0,0 plus an encoded query, e.g. Unknown
    // location gives geo:0,0?q=Unknown%20location.
    val geo = if (request.hasCoordinates) "geo:${request.lat},${request.lng}?q=${request.lat},${request.lng}"
    else "geo:0,0?q=${Uri.encode(locationText)}"
    // A failure to start an activity, such as no installed app handling geo URIs, is swallowed, so
    // the button then does nothing.
    runCatching {
        // NEW_TASK lets the activity start from a context that is not an Activity.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(geo)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
