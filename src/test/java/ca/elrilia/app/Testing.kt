@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
package ca.elrilia.app

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import ca.elrilia.stub.Stub
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher

/**
 * Runs a screen's coroutines on the main thread, as a device does: one that a server call ends on
 * another thread is queued and goes on on the main thread. The test rule's own dispatcher would go
 * on on that thread, where a toast or a recomposition fails.
 */
class MainThreadDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()
    private val queue = StandardTestDispatcher(scheduler)
    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        queue.dispatch(context, block)
        Handler(Looper.getMainLooper()).post { scheduler.runCurrent() }
    }
}

/** The compose rule for the app's activity, with its coroutines on the main thread. */
@OptIn(ExperimentalTestApi::class)
fun appRule() = createAndroidComposeRule<MainActivity>(effectContext = MainThreadDispatcher())

/** Waits until a node matching [m] shows. */
fun ComposeTestRule.waitFor(m: SemanticsMatcher, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

/** Waits until [text] shows, in part of a text. */
fun ComposeTestRule.waitForText(text: String, timeout: Long = 10_000) = waitFor(hasText(text, substring = true), timeout)

/** Waits until the PDF viewer shows its pages, which it shows only when the file opened without an error. */
fun ComposeTestRule.waitForPdfPages() = waitFor(hasAnyAncestor(isDialog()) and SemanticsMatcher.keyIsDefined(SemanticsProperties.CollectionInfo))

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

/** Asks for an emailed sign-in code for [email] on the screen that shows, then types the code the stand-in mailed. */
fun ComposeTestRule.signInByCode(email: String) {
    type(0, email)
    tap("Email me a code")
    waitForText("We sent a 6-digit code")
    type(0, Regex("\\d{6}").find(Stub.lastMail(email).body)!!.value)
}

/** Signs in to the admin app as the seeded owner of St Mary's. */
fun ComposeTestRule.signInAdmin(password: String = "correct horse battery") {
    type(0, "admin@stmarys.example")
    type(1, password)
    tap("Sign in")
}

/** Runs [block] with the stand-in server out of reach. */
fun offline(block: () -> Unit) {
    val port = System.getProperty("elrilia.stub.port")
    System.setProperty("elrilia.stub.port", "1")
    try {
        block()
    } finally {
        System.setProperty("elrilia.stub.port", port)
    }
}
