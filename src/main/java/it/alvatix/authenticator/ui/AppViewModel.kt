package it.alvatix.authenticator.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.alvatix.authenticator.approval.ApprovalRequest
import it.alvatix.authenticator.approval.SessionRecord
import it.alvatix.authenticator.data.Account
import it.alvatix.authenticator.data.AccountStore
import it.alvatix.authenticator.data.SessionStore
import it.alvatix.authenticator.net.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Watches all accounts: pending approvals, history, and code ticks. */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val store = AccountStore(app)
    private val sessions = SessionStore(app)

    private val _accounts = MutableStateFlow(store.all())
    val accounts = _accounts.asStateFlow()

    /** Increments every second. */
    private val _tick = MutableStateFlow(0)
    val tick = _tick.asStateFlow()

    /** The approval currently shown front-and-center. */
    private val _pending = MutableStateFlow<ApprovalRequest?>(null)
    val pending: StateFlow<ApprovalRequest?> = _pending.asStateFlow()

    /** The full list of pending approvals. */
    private val _pendingList = MutableStateFlow<List<ApprovalRequest>>(emptyList())
    val pendingList = _pendingList.asStateFlow()

    private val _history = MutableStateFlow<List<SessionRecord>>(sessions.all())
    val history = _history.asStateFlow()

    init {
        // code tick
        viewModelScope.launch {
            while (true) { delay(1000); _tick.value = _tick.value + 1 }
        }
        // poll pending approvals
        viewModelScope.launch {
            while (true) {
                pollApprovals()
                // The delay starts after the poll finishes, so polls are two seconds plus request
                // time apart.
                delay(2000)
            }
        }
    }

    fun reload() { _accounts.value = store.all() }

    suspend fun exchangePairing(base: String, token: String) {
        // If the exchange throws, nothing is stored and the exception reaches the caller.
        val acc = withContext(Dispatchers.IO) { Api.exchangePairing(base, token) }
        store.upsert(acc)
        reload()
        // Poll now so the new account's requests appear without waiting for the next cycle.
        viewModelScope.launch { pollApprovals() }
    }

    fun addAccount(account: Account) { store.upsert(account); reload(); viewModelScope.launch { pollApprovals() } }
    fun remove(id: String) { store.remove(id); reload() }
    fun rename(id: String, label: String) { store.rename(id, label); reload() }

    /** Decide a request; on success record it in history and remove it from the pending list. */
    fun decide(request: ApprovalRequest, decision: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                Api.approvalsDecide(request.account, request.id, decision)
            }
            // On failure, history and the pending list stay as they were. The front-and-center
            // request is still cleared, and onDone gets false.
            if (ok) {
                sessions.add(SessionRecord.of(request, decision))
                _history.value = sessions.all()
                // Remove from pending list
                _pendingList.value = _pendingList.value.filter { it.id != request.id }
            }
            // Remove from front-and-center if it's the one just decided
            if (_pending.value?.id == request.id) _pending.value = null
            onDone(ok)
        }
    }

    /** Manually set the front-and-center pending request. */
    fun showPending(request: ApprovalRequest) { _pending.value = request }

    /** Dismiss front-and-center (keeps it in the pending list). */
    fun dismissPending() { _pending.value = null }

    fun clearHistory() { sessions.clear(); _history.value = emptyList() }

    private suspend fun pollApprovals() {
        val accs = _accounts.value
        // With no accounts there is nothing to poll, so clear the list without a network call.
        if (accs.isEmpty()) { _pendingList.value = emptyList(); return }
        // If the whole fetch still throws, return without touching either list, so the previous
        // pending state stays shown.
        val all = runCatching {
            withContext(Dispatchers.IO) {
                buildList {
                    // Each account is fetched under its own runCatching, so one failing account
                    // adds nothing but does not drop the others' requests.
                    for (a in accs) addAll(runCatching { Api.approvalsList(a) }.getOrDefault(emptyList()))
                }
            }
        }.getOrNull() ?: return

        // Always update full list
        _pendingList.value = all

        // Auto-show the first one only if nothing is already shown
        if (_pending.value == null && all.isNotEmpty()) {
            // After dismissPending, the next poll shows the first pending request again if it is
            // still listed.
            _pending.value = all.first()
        }
    }
}
