/*
 * Renders an email field and an Add button that submits a door-helper add through
 * runDoorHelperAction, sharing the caller's busy, error and helpers state.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.DoorHelpersFormCard(
    scope: CoroutineScope,
    host: EventsHost,
    eventId: String,
    email: MutableState<String>,
    busy: MutableState<Boolean>,
    helpers: MutableState<List<DoorHelper>>,
    error: MutableState<String?>,
) {
    Field(email.value, { email.value = it }, "Email", KeyboardType.Email)
    PrimaryButton(
        "Add",
        enabled = !busy.value && email.value.contains("@"),
        onClick = {
            runDoorHelperAction(scope, busy, error, addDoorHelperAction(host, eventId, email, helpers))
        },
    )
}
