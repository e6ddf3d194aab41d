/*
 * Renders a poll form in a column: a one-line question field, a multi-line choices field and a
 * button that submits both. All input and status live in MutableState owned by the caller, so
 * values survive recomposition and the caller sees busy, error and poll updates. A click passes
 * the creation to runPollAction together with busy, error and polls.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.GroupPollsFormContent(
    scope: CoroutineScope,
    host: OrganizerHost,
    groupId: String,
    question: MutableState<String>,
    options: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    polls: MutableState<List<GroupPoll>>,
) {
    Field(question.value, { question.value = it }, "Which night works for practice?", KeyboardType.Text)
    Field(
        options.value,
        { options.value = it },
        "Choices, one per line",
        KeyboardType.Text,
        singleLine = false,
        minHeight = 96.dp,
    )
    // One choice per non-blank line, surrounding whitespace dropped
    val parsed = options.value.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
    // Question is not a key because the lambda reads question.value at click time; the parsed
    // choices are captured, so they must be a key.
    val submit = remember(parsed, scope, host, groupId) {
        {
            // Clicks while busy are ignored, as are a question under 3 trimmed characters and
            // fewer than 2 choices; e.g. "a\n\n b " parses to [a, b] and passes.
            if (!busy.value && question.value.trim().length >= 3 && parsed.size >= 2) {
                runPollAction(scope, busy, error, host, groupId, polls) {
                    host.createPoll(groupId, question.value.trim(), parsed)
                    // Inputs are cleared only after createPoll returns; a throw leaves both
                    // as typed.
                    question.value = ""
                    options.value = ""
                }
            }
        }
    }
    SecondaryButton("Start poll", onClick = submit)
}
