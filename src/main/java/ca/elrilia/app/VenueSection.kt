package ca.elrilia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// Venue, address, capacity and waitlist rows of the event form card. Owns no state of its own;
// the caller's draft/suggestions/settledVenue/capacityText holders are read and written directly.
class VenueSection(
    private val draft: MutableState<EventDraft>,
    private val suggestions: MutableState<List<PlaceSuggestion>>,
    private val settledVenue: MutableState<String>,
    private val capacityText: MutableState<String>
) {
    /**
     * Every edit replaces draft.value with a copy rather than mutating it, so reads of draft.value
     * recompose with the new value.
     */
    @Composable
    operator fun invoke(formCard: ColumnScope) {
        // Free-text venue name with place suggestions listed below it.
        Field(
            draft.value.venueName,
            { draft.value = draft.value.copy(venueName = it) },
            "Place", KeyboardType.Text
        )
        // Hint shown only before anything has been typed and no suggestions are listed.
        if (suggestions.value.isEmpty() && draft.value.venueName.isEmpty()) {
            Text("Start typing the venue to see matches from Google Maps.", style = sans(14), color = colors.muted)
        }
        suggestions.value.forEach { suggestion ->
            Column(
                modifier = Modifier.fillMaxWidth().clickableNoRipple {
                    // The picked name is also kept in settledVenue, separate from the editable
                    // venueName in the draft.
                    settledVenue.value = suggestion.name
                    // A single copy sets name, address, coordinates and place id together, so the
                    // draft never holds a suggestion's coordinates with another place's address.
                    draft.value = draft.value.copy(
                        venueName = suggestion.name,
                        venueAddress = suggestion.address, lat = suggestion.lat,
                        lng = suggestion.lng, placeId = suggestion.placeId
                    )
                    // Clearing the list hides it after a pick. The hint stays hidden too, because
                    // venueName is now non-empty.
                    suggestions.value = emptyList()
                }.padding(horizontal = 0.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(suggestion.name, style = sans(17, FontWeight.Bold), color = colors.ink)
                Text(suggestion.address, style = sans(14), color = colors.muted)
            }
        }
        // Editing the address by hand drops the coordinates and place id of a picked suggestion.
        Field(
            draft.value.venueAddress,
            { draft.value = draft.value.copy(venueAddress = it, lat = null, lng = null, placeId = null) },
            "Address", KeyboardType.Text
        )
        // Digits only, leading zeros dropped, at most six digits and capped at 100000.
        LabeledField(
            "How many people can come? (optional)", capacityText.value,
            { capacityText.value = it.filter { chr -> chr.isDigit() }.trimStart('0').take(6).let { s -> if ((s.toIntOrNull() ?: 0) > 100000) "100000" else s } },
            KeyboardType.Number
        )
        // Only relevant once there's actually a cap to wait behind.
        if (capacityText.value.toIntOrNull() != null) {
            // Typing only zeros leaves capacityText empty ("000" trims to ""), so a zero cap never
            // shows this row.
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("Waitlist when it's full", style = sans(17), color = colors.ink)
                Switch(
                    checked = draft.value.waitlist, onCheckedChange = { draft.value = draft.value.copy(waitlist = it) },
                    colors = SwitchDefaults.colors(checkedTrackColor = colors.brand)
                )
            }
            // Hiding the row when the capacity is cleared does not reset draft.value.waitlist, so
            // an earlier true value stays in the draft.
            if (draft.value.waitlist) Text(
                "When a spot opens, the next person waiting gets an email to register.",
                style = sans(14), color = colors.muted
            )
        }
    }
}
