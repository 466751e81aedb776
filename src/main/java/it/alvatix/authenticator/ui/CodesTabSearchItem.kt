/*
 * Draws a full-width, single-line, rounded search field as a lazy list item. The field reads and
 * writes the caller's query state directly, so each keystroke updates that state and recomposes
 * anything reading it. Text is white, and the shared primary color is used for the cursor and, at
 * reduced alpha, for the focused border.
 */
package it.alvatix.authenticator.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.CodesTabSearchItem(query: MutableState<String>) {
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        singleLine = true,
        placeholder = { SearchLabel() },
        leadingIcon = { SearchIcon() },
        trailingIcon = {
            // Clear button only while there is something to clear
            if (query.value.isNotEmpty()) {
                // Setting the query to empty both clears the text and removes this button on the
                // next recomposition, because the check above then fails.
                IconButton(onClick = { query.value = "" }) { ClearIcon() }
            }
        },
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            cursorColor = primary,
            focusedBorderColor = primary.copy(alpha = 0.6f),
            unfocusedBorderColor = Color.White.copy(alpha = 0.12f),
        ),
    )
}
