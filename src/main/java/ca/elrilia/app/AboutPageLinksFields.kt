/*
 * Shows the about page's link and contact fields, writing each edit back into the shared Values
 * state through copy.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

@Composable
fun ColumnScope.AboutPageLinksFields(values: MutableState<AboutPageData.Values>) {
    // KeyboardType only picks the on-screen keyboard; nothing here checks that the text is a valid
    // link, email or phone number.
    Field(values.value.website, { values.value = values.value.copy(website = it) }, "Website", KeyboardType.Uri)
    Field(values.value.facebook, { values.value = values.value.copy(facebook = it) }, "Facebook", KeyboardType.Uri)
    Field(values.value.instagram, { values.value = values.value.copy(instagram = it) }, "Instagram", KeyboardType.Uri)
    Field(values.value.youtube, { values.value = values.value.copy(youtube = it) }, "YouTube", KeyboardType.Uri)
    Field(
        values.value.contactEmail, { values.value = values.value.copy(contactEmail = it) },
        "Contact email", KeyboardType.Email,
    )
    Field(
        values.value.contactPhone, { values.value = values.value.copy(contactPhone = it) },
        "Contact phone", KeyboardType.Phone,
    )
}
