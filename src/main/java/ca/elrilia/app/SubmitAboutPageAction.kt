/*
 * Saves the form, then submits the page and shows a sent note.
 */
package ca.elrilia.app

import androidx.compose.runtime.MutableState

internal suspend fun ChurchApi.submitAboutPageAction(
    values: MutableState<AboutPageData.Values>,
    data: MutableState<AboutPageData?>,
    note: MutableState<String?>,
) {
    // Save the form first, then submit it.
    saveAboutPage(values.value)
    // The save result is ignored, so data holds only the submit result.
    data.value = submitAboutPage()
    note.value = "Sent. We will email you when it is live."
}
