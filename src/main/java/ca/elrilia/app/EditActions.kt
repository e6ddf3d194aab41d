/*
 * Adds edit and money buttons that only switch the shared page state to their screens.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.EditActions(page: MutableState<String>) {
    Tap("Edit") { page.value = "edit" }
    Tap("Money and payments") { page.value = "money" }
}
