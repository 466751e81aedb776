/*
 * Renders the account at the given index as a CodeCard and binds the remove and rename callbacks
 * to that account; the index must be valid for items.
 */
package it.alvatix.authenticator.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import it.alvatix.authenticator.data.Account

@Composable
internal fun LazyItemScope.CodesTabItemContent(
    items: List<Account>,
    index: Int,
    tick: Int,
    onCopied: (String?) -> Unit,
    copied: String?,
    onRemove: (String) -> Unit,
    onRename: (Account?) -> Unit,
) {
    val account = items[index]
    // Keyed on both the callback and the account, so each bound lambda is rebuilt only when one of
    // them changes and is otherwise reused across recompositions.
    val onRemoveLambda = remember(onRemove, account) {
        { onRemove(account.id) }
    }
    val onRenameLambda = remember(onRename, account) { { onRename(account) } }
    CodeCard(
        account = account,
        tick = tick,
        onCopied = onCopied,
        onRemove = onRemoveLambda,
        onRename = onRenameLambda,
    )
}
