/*
 * Gives every account a null content type, leaving list items untyped.
 */
package it.alvatix.authenticator.ui

import it.alvatix.authenticator.data.Account

internal object CodesTabNoContentType : (Account) -> Any? {
    override fun invoke(account: Account): Any? = null
}
