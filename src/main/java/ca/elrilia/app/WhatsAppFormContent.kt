/*
 * Renders a form that adds a WhatsApp contact to an event's list, reading and writing state that
 * the caller owns and passes in. Saving launches a coroutine in the given scope that calls
 * host.addWhatsApp, replaces the list with its result and clears the inputs, or stores the
 * exception message in error. While the call runs, busy keeps the button disabled.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The class keeps no state of its own, so a fresh instance on each composition keeps what the user
 * typed.
 */
internal class WhatsAppFormContent(
    private val scope: CoroutineScope,
    private val host: OrganizerHost,
    private val eventId: String,
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
    private val list: MutableState<WhatsAppList>,
    private val share: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(formCard: ColumnScope) {
        Field(
            value = name.value,
            onChange = { name.value = it },
            hint = "Name",
            keyboard = KeyboardType.Text,
        )
        Field(
            value = phone.value,
            onChange = { phone.value = it },
            hint = "WhatsApp number, for example +1 780 555 0100",
            keyboard = KeyboardType.Phone,
        )

        // Sharing is only offered for lists that are in a group.
        if (list.value.inGroup) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    "Share with the group's organizers",
                    color = colors.ink,
                    style = sans(17),
                    modifier = Modifier.weight(1f),
                )
                Switch(
                    checked = share.value,
                    onCheckedChange = { share.value = it },
                    colors = SwitchDefaults.colors(
                        checkedTrackColor = colors.brand,
                    ),
                )
            }
        }
        error.value?.let { ErrorNote(it) }
        PrimaryButton(
            text = if (busy.value) "Saving" else "Save number",
            enabled = !busy.value && name.value.isNotBlank() && phone.value.length >= 7,
            onClick = {
                busy.value = true
                error.value = null
                scope.launch {
                    try {
                        list.value = host.addWhatsApp(
                            eventId,
                            name.value.trim(),
                            phone.value,
                            share.value && list.value.inGroup,
                        )
                        // Inputs are cleared only after a successful save, and a failure leaves
                        // them in place for a retry.
                        name.value = ""
                        phone.value = ""
                    } catch (e: Exception) {
                        // A null message clears the note instead of showing one.
                        error.value = e.message
                    } finally {
                        // The busy flag is reset on success and on failure, which enables the
                        // button again.
                        busy.value = false
                    }
                }
            },
        )
    }
}
