package it.alvatix.authenticator.ui

import it.alvatix.authenticator.data.Account

// Stable lazy-list key for an account
internal object CodesTabAccountKey : (Account) -> Any {
    /**
     * Ids must be unique in the list, because lazy lists reject duplicate keys.
     */
    override fun invoke(account: Account): Any = account.id
}
