package it.alvatix.authenticator.ui

import androidx.compose.runtime.MutableState

// Switches back to the first tab
internal class HomeScreenResetTab(private val tab: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        // Index 0 is the first tab. Writing the state recomposes its readers.
        tab.value = 0
    }
}
