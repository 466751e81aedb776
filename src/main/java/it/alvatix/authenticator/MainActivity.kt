/*
 * The activity hosts the whole Compose UI and decides between onboarding and the home screen from
 * the view model's account list, with dialogs, the QR scanner and the lock overlay stacked on top
 * through remembered flags. Accounts arrive by three routes: a browser round trip that returns a
 * pairing token as a deep link, a scanned QR code, or a manually typed key. Before opening the
 * browser, startPairing saves the normalized site both in a field and in Prefs. The deep-link
 * handler reads that saved site back, clears it and exchanges the token. A lifecycle observer
 * clears the unlocked state on stop and prompts again on start.
 */
package it.alvatix.authenticator

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import it.alvatix.authenticator.data.Pairing
import it.alvatix.authenticator.lock.AppLock
import it.alvatix.authenticator.notify.Notifications
import it.alvatix.authenticator.prefs.Prefs
import it.alvatix.authenticator.ui.AddAccountSheet
import it.alvatix.authenticator.ui.AppViewModel
import it.alvatix.authenticator.ui.HomeScreen
import it.alvatix.authenticator.ui.LockOverlay
import it.alvatix.authenticator.ui.ManualKeyDialog
import it.alvatix.authenticator.ui.AlvatixTheme
import it.alvatix.authenticator.ui.OnboardingScreen
import it.alvatix.authenticator.ui.QrScannerScreen
import it.alvatix.authenticator.ui.SiteConnectDialog
import it.alvatix.authenticator.ui.appBackground
import it.alvatix.authenticator.work.ApprovalWorker
import kotlinx.coroutines.launch

/**
 * Single activity drives the whole flow via [AppViewModel.accounts]:
 * an empty list shows onboarding, otherwise the home screen.
 */
class MainActivity : FragmentActivity() {

    /**
     * Assigned in onCreate before setContent, so every callback below can use it.
     */
    private lateinit var vm: AppViewModel
    /**
     * Fallback site for a token that comes with no saved or embedded base. startPairing updates
     * it, but as a plain field it returns to the default whenever the activity is recreated.
     */
    private var pairingBase: String = "https://alvatix.it"
    // Kept in Prefs, so the browser's link back pairs with the chosen site in a fresh instance too.
    private var pendingConnectBase: String?
        get() = Prefs.connectBase(this)
        set(value) = Prefs.setConnectBase(this, value)
    /**
     * Set by the first composition's LaunchedEffect. onNewIntent calls it only once it is
     * non-null.
     */
    private var onDeepLink: ((Uri) -> Unit)? = null

    override fun attachBaseContext(newBase: Context) {
        // Every resource lookup goes through the context returned by Prefs.wrap. toggleLang stores
        // a new language and then recreates the activity, so this runs again with the new setting.
        super.attachBaseContext(Prefs.wrap(newBase))
    }

    // The permission result is ignored.
    private val notifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity through ViewModelProvider, so the same instance and its accounts
        // survive recreate() and configuration changes.
        vm = ViewModelProvider(this)[AppViewModel::class.java]

        Notifications.ensureChannel(this)
        ApprovalWorker.schedule(this)
        maybeRequestNotificationPermission()

        setContent {
            AlvatixTheme {
                val accounts by vm.accounts.collectAsState()
                var lockEnabled by remember { mutableStateOf(Prefs.lockEnabled(this@MainActivity)) }
                // With the lock on, this starts false, so the overlay covers the content from the
                // first frame until a prompt succeeds.
                var unlocked by remember { mutableStateOf(!lockEnabled) }
                var showAdd by remember { mutableStateOf(false) }
                var showManual by remember { mutableStateOf(false) }
                var showScanner by remember { mutableStateOf(false) }
                var showConnect by remember { mutableStateOf(false) }

                // Handle pairing deep links, including the one that launched the activity; that one is
                // taken off the intent, so a recreated activity doesn't exchange its one-time token again.
                LaunchedEffect(Unit) {
                    onDeepLink = { link ->
                        val token = link.getQueryParameter("token")
                        val base = pendingConnectBase ?: pairingBase
                        pendingConnectBase = null
                        if (!token.isNullOrEmpty()) {
                            lifecycleScope.launch {
                                // Only failure shows a toast here. On success the new account
                                // reaches the screen through vm.accounts.
                                runCatching { vm.exchangePairing(base, token) }.onFailure { toast(getString(R.string.pair_invalid)) }
                            }
                        }
                    }
                    intent?.data?.let { intent.data = null; onDeepLink?.invoke(it) }
                }

                val owner = LocalLifecycleOwner.current
                // Keyed on lockEnabled, so the observer is replaced whenever the toggle changes
                // and never acts on a stale value.
                DisposableEffect(owner, lockEnabled) {
                    val obs = LifecycleEventObserver { _, e ->
                        if (lockEnabled) when (e) {
                            // Leaving the foreground always drops the unlocked state, so returning
                            // requires a new prompt.
                            Lifecycle.Event.ON_STOP -> unlocked = false
                            Lifecycle.Event.ON_START -> if (!unlocked) {
                                // The prompt result is written directly to unlocked. A failed or
                                // cancelled prompt leaves the overlay showing.
                                AppLock.prompt(this@MainActivity) { ok -> unlocked = ok }
                            }
                            else -> Unit
                        }
                    }
                    owner.lifecycle.addObserver(obs)
                    onDispose { owner.lifecycle.removeObserver(obs) }
                }

                Box(Modifier.fillMaxSize().background(appBackground), contentAlignment = Alignment.TopStart) {
                    // The first account added switches the screen to home without any explicit
                    // navigation.
                    if (accounts.isEmpty()) {
                        OnboardingScreen(
                            recovered = false,
                            onSignIn = ::startPairing,
                            onScan = { showScanner = true },
                            onManual = { showManual = true },
                            onToggleLang = ::toggleLang,
                        )
                    } else {
                        HomeScreen(
                            vm = vm,
                            lockEnabled = lockEnabled,
                            onAdd = { showAdd = true },
                            onToggleLang = ::toggleLang,
                            onToggleLock = {
                                if (lockEnabled) {
                                    // Turning the lock off needs no authentication. Only turning
                                    // it on does.
                                    lockEnabled = false; Prefs.setLockEnabled(this@MainActivity, false)
                                } else if (AppLock.isAvailable(this@MainActivity)) {
                                    // The lock is enabled only after one successful prompt.
                                    // unlocked is set at the same moment, so the overlay does not
                                    // appear straight away.
                                    AppLock.prompt(this@MainActivity) { ok ->
                                        if (ok) { lockEnabled = true; unlocked = true; Prefs.setLockEnabled(this@MainActivity, true); toast(getString(R.string.lock_on)) }
                                    }
                                } else toast(getString(R.string.lock_unavailable))
                            },
                        )
                    }

                    // Overlays
                    if (showAdd) {
                        AddAccountSheet(
                            onSignIn = { showAdd = false; showConnect = true },
                            onScan = { showAdd = false; showScanner = true },
                            onManual = { showAdd = false; showManual = true },
                            onDismiss = { showAdd = false },
                        )
                    }
                    if (showConnect) {
                        // Pre-fills the dialog with the site of the first existing account, or the
                        // default site when there are none.
                        val seedBase = accounts.firstOrNull()?.baseUrl ?: "https://alvatix.it"
                        SiteConnectDialog(
                            defaultBase = seedBase,
                            onConnect = { base -> showConnect = false; startPairing(base) },
                            onDismiss = { showConnect = false },
                        )
                    }
                    if (showManual) {
                        ManualKeyDialog(
                            onSave = { base, secret, phone ->
                                showManual = false
                                val acct = Pairing.fromManual(base, secret, phone)
                                if (acct != null) { vm.addAccount(acct); toast(getString(R.string.paired_ok)) }
                                else toast(getString(R.string.pair_invalid))
                            },
                            onDismiss = { showManual = false },
                        )
                    }
                    if (showScanner) {
                        // The scanner is closed before the result is handled, so a toast or error
                        // is shown over the normal screen.
                        QrScannerScreen(onResult = { showScanner = false; onScanned(it) }, onClose = { showScanner = false })
                    }
                    // Drawn last inside the Box, so it sits above every other screen and dialog.
                    if (lockEnabled && !unlocked) {
                        LockOverlay(onUnlock = { AppLock.prompt(this@MainActivity) { ok -> unlocked = ok } })
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later reads of intent see this link and not the one that
        // launched the activity.
        setIntent(intent)
        intent.data?.let { onDeepLink?.invoke(it) }
    }

    // in-app QR scanner result
    internal fun onScanned(text: String) {
        val raw = text.trim()
        // Standard otpauth:// enrollment QR.
        val otpAcct = Pairing.fromOtpauth(raw)
        // An otpauth QR needs no network and adds its account straight away. Any other text is
        // treated as a pairing link.
        if (otpAcct != null) { vm.addAccount(otpAcct); toast(getString(R.string.paired_ok)); return }
        val uri = runCatching { Uri.parse(raw) }.getOrNull()
        val token = uri?.getQueryParameter("token")
        if (uri != null && !token.isNullOrEmpty()) {
            val base = uri.getQueryParameter("base") ?: uri.scheme?.let { s -> if (s == "http" || s == "https") "$s://${uri.authority}" else null } ?: pairingBase
            toast(getString(R.string.pairing))
            lifecycleScope.launch {
                // Normalized here because a "base" parameter may lack a scheme or carry trailing
                // slashes.
                val ok = runCatching { vm.exchangePairing(normalizeBase(base), token) }.isSuccess
                toast(if (ok) getString(R.string.paired_ok) else getString(R.string.pair_invalid))
            }
        } else toast(getString(R.string.pair_invalid))
    }

    internal fun startPairing(site: String) {
        val normalizedBase = normalizeBase(site)
        pairingBase = normalizedBase
        // The field serves this instance. The Prefs copy serves a new instance if the system kills
        // the activity while the browser is open.
        pendingConnectBase = normalizedBase
        val url = Uri.parse("$normalizedBase/app/pair")
        // Tries a Custom Tab first, then a plain ACTION_VIEW. A toast is shown only if both throw.
        val opened = runCatching {
            CustomTabsIntent.Builder()
                .build()
                .launchUrl(this, url)
        }.isSuccess
        if (!opened) {
            val fallbackOpened = runCatching {
                startActivity(Intent(Intent.ACTION_VIEW, url))
            }.isSuccess
            if (!fallbackOpened) toast(getString(R.string.pair_invalid))
        }
    }

    internal fun toggleLang() {
        // Switches between Arabic and English only, and any other stored language becomes Arabic.
        Prefs.setLang(this, if (Prefs.isAr(this)) "en" else "ar")
        recreate()
    }

    internal fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    private fun normalizeBase(input: String): String {
        val base = input.trim().ifEmpty { "https://alvatix.it" }
        return (if (base.startsWith("http://") || base.startsWith("https://")) base
        else "https://$base").trimEnd('/')
    }

    private fun maybeRequestNotificationPermission() {
        // The runtime notification permission exists only from API 33. Older versions grant it at
        // install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
