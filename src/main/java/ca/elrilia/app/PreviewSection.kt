/*
 * Tells the owner which review state their about page is in, and opens a preview by setting
 * previewState to true.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.PreviewSection(
    page: AboutPageData,
    previewState: MutableState<Boolean>,
) {
    // Any state not listed counts as a draft, and liveUrl decides whether an earlier approved
    // version is still public. A rejected page with the note "Add a photo" reads "Needs changes.
    // Add a photo".
    val status = when (page.state) {
        "pending" -> "Waiting for Elrilia to check it."
        "approved" -> "Live. The public sees this version."
        "rejected" -> "Needs changes." + (page.reviewNote?.let { " $it" } ?: "")
        else -> if (page.liveUrl == null) {
            "Draft. Nobody sees it yet."
        } else {
            "Draft. The public still sees the last approved version."
        }
    }
    Text(
        text = status,
        style = sans(17),
        color = if (page.state == "rejected") colors.err else colors.muted,
    )
    Tap("Preview the public page") { previewState.value = true }
    Text(
        "People see this when they choose you in the Elrilia app. " +
            "Changes go live after Elrilia has checked them.",
        style = sans(14),
        color = colors.muted,
    )
}
