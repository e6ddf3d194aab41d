/*
 * Saves the form values and stores the returned page.
 */
package ca.elrilia.app

import androidx.compose.runtime.MutableState

internal suspend fun ChurchApi.saveAboutPageAction(
    values: MutableState<AboutPageData.Values>,
    data: MutableState<AboutPageData?>,
    note: MutableState<String?>,
) {
    // If saving throws, note is never set.
    data.value = saveAboutPage(values.value)
    note.value = "Saved."
}
