package it.alvatix.authenticator.ui

import it.alvatix.authenticator.data.Account

// Maps a list index to the content type of the item at that index
internal class CodesTabContentTypeLookup(
    private val contentType: (Account) -> Any?,
    private val items: List<Account>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
