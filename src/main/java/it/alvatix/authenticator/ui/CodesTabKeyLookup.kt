package it.alvatix.authenticator.ui

import it.alvatix.authenticator.data.Account

// Maps a list index to the key of the item at that index
internal class CodesTabKeyLookup(
    private val key: (Account) -> Any,
    private val items: List<Account>,
) : (Int) -> Any {
    /**
     * The index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
