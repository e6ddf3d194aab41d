/*
 * Shows one text line per group name in the state list, in list order; an empty list shows
 * nothing.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.material3.Text

@Composable
fun ColumnScope.GroupRequestRows(requests: MutableState<List<GroupRef>>) {
    requests.value.forEach { group -> Text(group.name, color = colors.ink, style = sans(17)) }
}
