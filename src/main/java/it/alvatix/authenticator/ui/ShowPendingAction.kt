/*
 * Adapts the view model's showPending into a callback taking a request.
 */
package it.alvatix.authenticator.ui

import it.alvatix.authenticator.approval.ApprovalRequest

private fun ShowPending(vm: AppViewModel): (ApprovalRequest) -> Unit {
    return { request -> vm.showPending(request) }
}
