/*
 * Draws the Home and Login bottom navigation items, which share one tab index where 0 means Home
 * and 1 means Login. Tapping an item writes its index into that state, and the reads here
 * recompose both items so one is marked selected. The Login item also reads the pending request
 * list to decide whether its icon gets a badge.
 */
package it.alvatix.authenticator.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import it.alvatix.authenticator.approval.ApprovalRequest

@Composable
private fun RowScope.NavigationBar(tab: MutableState<Int>, pendingList: State<List<ApprovalRequest>>) {
    val selectedHome = tab.value == 0
    // remember keeps one lambda across recompositions, bound to the MutableState passed on first
    // composition.
    val onHome = remember { { tab.value = 0 } }
    NavigationBarItem(
        selected = selectedHome,
        onClick = onHome,
        icon = { Icon(Icons.Default.Home, contentDescription = null) },
        label = { Text("Home") },
        colors = navColors(),
    )

    val selectedPending = tab.value == 1
    val onPending = remember { { tab.value = 1 } }
    NavigationBarItem(
        selected = selectedPending,
        onClick = onPending,
        icon = {
            // Show the number of pending requests as a badge when there are any
            if (pendingList.value.isNotEmpty()) {
                // Three pending requests make the badge read 3; both branches draw the same Login
                // icon, so only the badge differs.
                BadgedBox(badge = {
                    Badge(containerColor = danger) { Text("${pendingList.value.size}") }
                }) {
                    Icon(Icons.AutoMirrored.Filled.Login, contentDescription = null)
                }
            } else {
                Icon(Icons.AutoMirrored.Filled.Login, contentDescription = null)
            }
        },
        label = { Text("Login") },
        colors = navColors(),
    )
}
