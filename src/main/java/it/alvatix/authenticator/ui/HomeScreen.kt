/*
 * Renders the authenticator's home screen: a scaffold with a codes tab and a sessions tab, plus
 * rename and approval dialogs on top. HomeScreen collects the view model's flows and passes plain
 * values down, so composables below it read state but change it only through callbacks. CodesTab
 * filters the accounts and draws one CodeCard per account. Each CodeCard recomputes its code and
 * countdown whenever the tick value changes. The rename dialog is driven by local state, while the
 * approval sheet follows the view model's pending value; both sit outside the Scaffold, and
 * snackbar messages go through one remembered coroutine scope.
 */
package it.alvatix.authenticator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.alvatix.authenticator.R
import it.alvatix.authenticator.core.Totp
import it.alvatix.authenticator.data.Account
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(
    vm: AppViewModel,
    lockEnabled: Boolean,
    onAdd: () -> Unit,
    onToggleLang: () -> Unit,
    onToggleLock: () -> Unit,
) {
    // Each collectAsState turns a view-model flow into Compose state, so a new emission recomposes
    // only the readers of that value.
    val accounts by vm.accounts.collectAsState()
    // Tick is never displayed; it is handed to every CodeCard, where it serves only as a remember
    // key that forces the code and countdown to be recomputed.
    val tick by vm.tick.collectAsState()
    val pending by vm.pending.collectAsState()
    val pendingList by vm.pendingList.collectAsState()
    val history by vm.history.collectAsState()
    // showSnackbar is a suspend function, so the non-suspending click and decision callbacks
    // launch it in this scope, which is tied to the screen's composition.
    val scope = rememberCoroutineScope()
    // Remembered, so the snackbar queue and the message currently shown survive recomposition.
    val snackbar = remember { SnackbarHostState() }
    // This uses plain remember rather than a saveable state, so the selection falls back to the
    // codes tab whenever the composition is recreated.
    var tab by remember { mutableStateOf(0) } // 0 = codes, 1 = sessions
    // A non-null value shows RenameDialog for that account; both confirm and dismiss set it back
    // to null, which closes the dialog.
    var renaming by remember { mutableStateOf<Account?>(null) }

    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        stringResource(R.string.app_name),
                        fontWeight = FontWeight.ExtraBold,
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    titleContentColor = Color.White,
                ),
                actions = {
                    IconButton(onClick = onToggleLock) {
                        // The icon and its tint follow lockEnabled, which the caller owns;
                        // onToggleLock only reports the tap.
                        Icon(
                            if (lockEnabled) Icons.Default.Lock else Icons.Default.LockOpen,
                            contentDescription = null,
                            tint = if (lockEnabled) primary else Color.White,
                        )
                    }
                    IconButton(onClick = onToggleLang) {
                        Icon(Icons.Default.Language, contentDescription = null, tint = Color.White)
                    }
                },
            )
        },
        bottomBar = {
            NavigationBar(
                containerColor = surface.copy(alpha = 0.92f),
                tonalElevation = 0.dp,
            ) {
                NavigationBarItem(
                    selected = tab == 0,
                    onClick = { tab = 0 },
                    icon = { Icon(Icons.Default.Lock, null) },
                    label = { Text(stringResource(R.string.tab_codes)) },
                    colors = navColors(),
                )
                // The badge is composed only for a non-empty pending list, so zero pending
                // sessions shows no badge rather than a "0".
                NavigationBarItem(
                    selected = tab == 1,
                    onClick = { tab = 1 },
                    icon = {
                        BadgedBox(
                            badge = {
                                if (pendingList.isNotEmpty()) Badge { Text("${pendingList.size}") }
                            },
                        ) { Icon(Icons.Default.Sensors, null) }
                    },
                    label = { Text(stringResource(R.string.tab_sessions)) },
                    colors = navColors(),
                )
            }
        },
        floatingActionButton = {
            if (tab == 0) {
                // The add button is only composed on the codes tab.
                ExtendedFloatingActionButton(
                    onClick = onAdd,
                    containerColor = primary,
                    contentColor = Color.White,
                    icon = { Icon(Icons.Default.QrCodeScanner, null) },
                    text = { Text(stringResource(R.string.add_account)) },
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        if (tab == 0) {
            // The scaffold padding is passed in so the list clears the top bar and the navigation
            // bar.
            CodesTab(
                list = accounts,
                tick = tick,
                pad = pad,
                onCopied = { msg ->
                    scope.launch {
                        // The message is the localized copied text that CodesTab supplies, not the
                        // code itself.
                        snackbar.showSnackbar(msg)
                    }
                },
                onRemove = { vm.remove(it) },
                onRename = { renaming = it },
            )
        } else {
            // Reviewing a session only hands it to the view model; the approval sheet below
            // appears once vm.pending becomes non-null.
            SessionsTab(
                pending = pendingList,
                history = history,
                contentPadding = pad,
                onReview = { vm.showPending(it) },
                onClearHistory = { vm.clearHistory() },
            )
        }
    }

    // The dialog is drawn after the Scaffold, so it appears above whichever tab is showing.
    renaming?.let { acc ->
        RenameDialog(
            account = acc,
            onConfirm = { name ->
                vm.rename(acc.id, name)
                renaming = null
            },
            onDismiss = { renaming = null },
        )
    }

    if (pending != null) {
        // These strings are resolved here because stringResource is composable and cannot be
        // called inside the decide callback.
        val approved = stringResource(R.string.approved)
        val denied = stringResource(R.string.denied)
        val decideFailed = stringResource(R.string.decide_failed)
        ApprovalSheet(
            request = pending!!,
            onDismiss = { vm.dismissPending() },
            onDecide = { decision ->
                vm.decide(pending!!, decision) { ok ->
                    scope.launch {
                        // A failure takes priority over the decision. With ok true, only the exact
                        // string "approve" shows the approved message, and any other decision
                        // value shows denied.
                        snackbar.showSnackbar(
                            when {
                                !ok -> decideFailed
                                decision == "approve" -> approved
                                else -> denied
                            },
                        )
                    }
                }
            },
        )
    }
}

/**
 * Both navigation items use this palette, so selected and unselected items look the same on either
 * tab.
 */
@Composable
internal fun navColors() = NavigationBarItemDefaults.colors(
    selectedIconColor = primary,
    selectedTextColor = primary,
    indicatorColor = primary.copy(alpha = 0.15f),
    unselectedIconColor = Color.White.copy(alpha = 0.5f),
    unselectedTextColor = Color.White.copy(alpha = 0.5f),
)

@Composable
private fun CodesTab(
    list: List<Account>,
    tick: Int,
    pad: PaddingValues,
    onCopied: (String) -> Unit,
    onRemove: (String) -> Unit,
    onRename: (Account) -> Unit,
) {
    // Because CodesTab leaves the composition while the sessions tab is shown, the query is
    // cleared on every switch back.
    var query by remember { mutableStateOf("") }
    // The search field appears only with two or more accounts; with zero or one account, no search
    // field is shown.
    val searchShown = list.size > 1
    // Refiltered only when the list or the query changes. A blank or whitespace-only query returns
    // the list itself without filtering, as does any query while the search field is hidden.
    val filtered = remember(list, query) {
        val q = query.trim()
        // The match ignores case and passes if any of the four fields contains the trimmed query.
        // For example, " wo " becomes "wo", which matches a display name of "Work".
        if (q.isBlank() || !searchShown) list else list.filter {
            it.displayName.contains(q, true) ||
                it.name.contains(q, true) ||
                it.phone.contains(q, true) ||
                it.host.contains(q, true)
        }
    }
    // The message is resolved once here and sent to onCopied in place of the code that CodeCard
    // reports.
    val copied = stringResource(R.string.code_copied)
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(pad),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (searchShown) {
            item(key = "search") {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    leadingIcon = { Icon(Icons.Default.Search, null) },
                    placeholder = { Text(stringResource(R.string.search_hint)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                )
            }
        }
        // Keying items by id keeps each card's remembered state attached to its account while
        // filtering changes positions. Ids must be unique, because LazyColumn rejects duplicate
        // keys.
        items(filtered, key = { it.id }) { acc ->
            CodeCard(
                account = acc,
                tick = tick,
                onCopied = { onCopied(copied) },
                onRemove = { onRemove(acc.id) },
                onRename = { onRename(acc) },
            )
        }
        // The no-results row needs a non-blank query. An empty account list with no query
        // therefore shows nothing at all.
        if (filtered.isEmpty() && query.isNotBlank()) {
            item(key = "empty") {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(40.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        stringResource(R.string.no_results),
                        color = Color.White.copy(alpha = 0.5f),
                    )
                }
            }
        }
    }
}

@Composable
internal fun CodeCard(account: Account, tick: Int, onCopied: (String) -> Unit, onRemove: () -> Unit, onRename: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    // The code is recomputed when the secret or tick changes. Any exception from Totp.now falls
    // back to six dashes, which the split below turns into "--- ---".
    val code = remember(account.secret, tick) {
        runCatching { Totp.now(account.secret) }.getOrDefault("------")
    }
    // Both values are keyed only on tick, so they are sampled once per tick change, not
    // continuously.
    val remaining = remember(tick) { Totp.secondsRemaining() }
    val fraction = remember(tick) { Totp.progress() }
    // At five seconds or fewer, the code text and the ring switch to the danger colours.
    val lowTime = remaining <= 5
    // The code is split after its third character for display, so "123456" becomes "123 456" and
    // "12345678" becomes "123 45678".
    val formatted = code.substring(0, 3) + " " + code.substring(3)

    val brush = Brush.verticalGradient(
        listOf(
            surfaceHi.copy(alpha = 0.55f),
            surface.copy(alpha = 0.35f),
        ),
    )
    Column(
        Modifier
            .fillMaxWidth()
            .background(brush, RoundedCornerShape(22.dp))
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(22.dp))
            .clickable {
                // The clipboard always receives the raw code without the display space. The code
                // is passed to onCopied, but the handler built in CodesTab ignores it and shows the
                // localized copied message.
                clipboard.setText(AnnotatedString(code))
                onCopied(code)
            }
            .padding(20.dp),
    ) {
        // With a custom label the host is shown; otherwise the phone, or the name when it differs from the host
        val hostLine = when {
            // For example, with a blank label and phone, a name of "Work" and a host of "work",
            // the names match ignoring case, so hostLine is empty and its Text is skipped.
            account.label.isNotBlank() -> account.host
            account.phone.isNotBlank() -> account.phone
            else -> account.name.takeIf { !it.equals(account.host, true) } ?: ""
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Avatar square with initial
            Box(
                Modifier
                    .size(38.dp)
                    .background(primary.copy(alpha = 0.16f), RoundedCornerShape(11.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The avatar uses the first character of displayName, uppercased, with "?" when
                // that character is missing or whitespace.
                Text(
                    account.displayName.take(1).ifBlank { "?" }.uppercase(),
                    color = primary,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 17.sp,
                )
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the name column all the leftover width, which pushes the two icon
            // buttons to the row's end.
            Column(Modifier.weight(1f)) {
                Text(
                    account.displayName,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontSize = 15.sp,
                )
                if (hostLine.isNotBlank()) {
                    Text(
                        hostLine,
                        color = Color.White.copy(alpha = 0.45f),
                        fontSize = 12.sp,
                    )
                }
            }
            // This only reports the account upward; HomeScreen opens RenameDialog in response.
            IconButton(onClick = onRename) {
                Icon(Icons.Default.DriveFileRenameOutline, null, tint = Color.White.copy(alpha = 0.7f))
            }
            // The shown callers pass removal straight to vm.remove with no confirmation step.
            IconButton(onClick = onRemove) {
                Icon(Icons.Default.DeleteOutline, null, tint = danger.copy(alpha = 0.85f))
            }
        }

        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The text direction is forced to left-to-right, so the digit groups keep their order
            // in right-to-left locales.
            Text(
                text = formatted,
                style = TextStyle(
                    brush = if (lowTime) {
                        Brush.linearGradient(listOf(danger, Color(0xFFFCA5A5)))
                    } else {
                        accentGradient
                    },
                    fontSize = 40.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = FontFamily.Monospace,
                    textDirection = TextDirection.Ltr,
                ),
            )
            Spacer(Modifier.width(8.dp))
            Icon(
                Icons.Default.ContentCopy,
                contentDescription = stringResource(R.string.tap_to_copy),
                tint = Color.White.copy(alpha = 0.35f),
                modifier = Modifier.size(18.dp),
            )
            // The weighted spacer pushes the countdown ring to the right edge whatever the code's
            // width.
            Spacer(Modifier.weight(1f))
            Box(contentAlignment = Alignment.Center, modifier = Modifier.size(46.dp)) {
                // The ring draws the complement of fraction, so a fraction of 0.25 fills three
                // quarters of the circle.
                CircularProgressIndicator(
                    progress = { 1f - fraction },
                    color = if (lowTime) danger else primary,
                    trackColor = Color.White.copy(alpha = 0.1f),
                    strokeWidth = 3.dp,
                )
                // Shows the whole-second value sampled at the last tick.
                Text(
                    "$remaining",
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
private fun RenameDialog(account: Account, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    // The field starts from the label, not displayName, so an account with no label opens empty
    // and shows the host as a placeholder.
    var name by remember { mutableStateOf(account.label) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onConfirm(name) }) { Text(stringResource(R.string.save)) } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.rename_title)) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text(stringResource(R.string.rename_label)) },
                placeholder = { Text(account.host) },
                colors = fieldColors(),
            )
        },
        containerColor = surface,
    )
}
