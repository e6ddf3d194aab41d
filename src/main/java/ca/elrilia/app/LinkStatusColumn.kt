/*
 * Shows which phone is linked, or a general wording when status.phone is null.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class LinkStatusColumn(private val status: WaStatus) {
    @Composable
    fun ColumnScope.invoke() {
    Text("Linked to ${status.phone ?: "your WhatsApp"}. Messages go from your own number.", color = colors.ink, style = sans(size = 16))
    }
}
