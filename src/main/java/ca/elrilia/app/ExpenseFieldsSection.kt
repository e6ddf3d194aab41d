/*
 * Draws the title and amount text fields into the caller's column, each showing a shared
 * MutableState and writing every edit straight back to it.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

/** Title and amount of the expense. */
class ExpenseFieldsSection(
    private val title: MutableState<String>,
    private val amount: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Field(title.value, { title.value = it }, "What was it for?", KeyboardType.Text)

        // The amount stays a String here, and no parsing or checking of it happens in this
        // section.
        Field(amount.value, { amount.value = it }, "0.00", KeyboardType.Decimal, true)
    }
}
