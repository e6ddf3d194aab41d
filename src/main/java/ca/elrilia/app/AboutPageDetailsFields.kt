/*
 * Shows five editable detail fields for the about page, all backed by one shared Values state.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.AboutPageDetailsFields(values: MutableState<AboutPageData.Values>) {
    // Each lambda reads values.value when it runs and writes back a copy with one property
    // changed, so edits to other fields are kept.
    Field(values.value.name, { values.value = values.value.copy(name = it) }, "Name", KeyboardType.Text)
    Field(
        values.value.tagline, { values.value = values.value.copy(tagline = it) },
        "One line about you", KeyboardType.Text,
    )
    // Only this field and meeting times pass singleLine = false, and this one asks for the larger
    // 120.dp minimum height.
    Field(
        values.value.about, { values.value = values.value.copy(about = it) },
        "What does your community do?", KeyboardType.Text, singleLine = false, minHeight = 120.dp,
    )
    Field(
        values.value.meetingTimes, { values.value = values.value.copy(meetingTimes = it) },
        "When you meet", KeyboardType.Text, singleLine = false, minHeight = 56.dp,
    )
    Field(values.value.address, { values.value = values.value.copy(address = it) }, "Address", KeyboardType.Text)
}
