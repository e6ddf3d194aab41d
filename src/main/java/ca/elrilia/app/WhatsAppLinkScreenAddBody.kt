/*
 * Shows a searchable list of WhatsApp groups that can be added to the current selection. The
 * search text filters the loaded groups and hides those already picked. Tapping a row closes the
 * add view and passes the enlarged picked set to saveWaGroups. All state is caller-owned
 * MutableState, so changes here show wherever those states are read.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun WhatsAppLinkScreenAddBody(
                query: MutableState<String>,
                groups: MutableState<List<WaGroup>>,
                picked: MutableState<Set<String>>,
                scope: CoroutineScope,
                client: EventsClient,
                showAdd: MutableState<Boolean>,
                busy: MutableState<Boolean>,
                notice: MutableState<String?>,
                error: MutableState<String?>
            ) {
                // Height is capped at 420dp and the column scrolls, so a long group list stays
                // inside that bound.
                Column(
                    Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Input is cut to 60 characters, so pasting 75 characters keeps only the first
                    // 60.
                    Field(query.value, { query.value = it.take(60) }, "Search", KeyboardType.Text)
                    // Groups not yet picked whose name matches the search text
                    val filtered = groups.value.filter { g ->
                        !picked.value.contains(g.chatId) && (query.value.isBlank() || g.name.contains(query.value, ignoreCase = true))
                    }
                    // Matching ignores case, and a blank query lists every unpicked group.
                    for (g in filtered) Text(
                        g.name,
                        style = sans(17),
                        color = colors.ink,
                        modifier = Modifier.fillMaxWidth().clickableNoRipple {
                            // The add view is hidden first, so the tap closes it before the save
                            // is requested.
                            showAdd.value = false
                            // Set addition appends g.chatId to the current picks: with picks {a}
                            // and tapped group b, {a, b} is passed along with the notice text.
                            saveWaGroups(scope, client, busy, groups, picked, notice, error, picked.value + g.chatId, "Group added.")
                        }.padding(vertical = 10.dp)
                    )
                }
}
