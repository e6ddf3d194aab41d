package ca.elrilia.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput

/** Waits until a node matching [m] shows. */
fun ComposeTestRule.waitFor(m: SemanticsMatcher, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

/** Waits until [text] shows, in part of a text. */
fun ComposeTestRule.waitForText(text: String, timeout: Long = 10_000) = waitFor(hasText(text, substring = true), timeout)

/** Taps the clickable that shows [text], scrolled into view first where it sits in a scrolling column. */
fun ComposeTestRule.tap(text: String) {
    val m = hasText(text) and hasClickAction()
    waitFor(m)
    onAllNodes(m)[0].apply { runCatching { performScrollTo() } }.performClick()
}

/** Types [value] into the [index]th text field on screen. */
fun ComposeTestRule.type(index: Int, value: String) {
    waitUntil(10_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > index }
    onAllNodes(hasSetTextAction())[index].performTextInput(value)
}

/** Signs in to the admin app as the seeded owner of St Mary's. */
fun ComposeTestRule.signInAdmin(password: String = "correct horse battery") {
    type(0, "admin@stmarys.example")
    type(1, password)
    tap("Sign in")
}
