/*
 * Adapts the view model's remove into a callback taking an account id.
 */
package it.alvatix.authenticator.ui

private fun Remove(vm: AppViewModel): (String) -> Unit {
    return { id -> vm.remove(id) }
}
