/*
 * Submits a new service by reading the form's current state values and passing them, with the API,
 * to addService.
 */
package ca.elrilia.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class AddServiceSubmit(
    private val weekdayState: MutableIntState,
    private val hourState: MutableIntState,
    private val minuteState: MutableIntState,
    private val labelState: MutableState<String>,
    private val languageState: MutableState<String>,
    private val noteState: MutableState<String>,
) {
    /**
     * The states are read at call time, so the latest edits are sent.
     */
    suspend operator fun invoke(api: ChurchApi) {
        // The start time is sent as zero-padded "HH:MM".
        addService(
            api,
            weekdayState.intValue,
            "%02d:%02d".format(hourState.intValue, minuteState.intValue),
            labelState.value,
            languageState.value,
            noteState.value,
        )
    }
}
