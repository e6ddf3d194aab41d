/*
 * Lays out the event form as a column of cards that all read and write the same MutableState
 * objects passed in by the caller. An edit made in one section is seen by the other sections on
 * the next recomposition. The publish and draft buttons both call save with the same arguments and
 * differ only in the status string. The cancel and remove taps only set askCancel or askRemove and
 * take no other action here.
 */
package ca.elrilia.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Renders the body of the event form: the section cards, error and missing-field notes,
 * and the publish, draft, cancel and remove actions.
 */
internal class EventFormScreenContent(
    private val host: EventsHost,
    private val missing: List<String>,
    private val live: Boolean,
    private val scope: CoroutineScope,
    private val existing: EventItem?,
    private val ctx: Context,
    private val onClose: () -> Unit,
    private val error: MutableState<String?>,
    private val draft: MutableState<EventDraft>,
    private val groups: MutableState<List<GroupSummary>>,
    private val suggestions: MutableState<List<PlaceSuggestion>>,
    private val settledVenue: MutableState<String>,
    private val capacityText: MutableState<String>,
    private val totalText: MutableState<String>,
    private val people: MutableIntState,
    private val priceText: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val askCancel: MutableState<Boolean>,
    private val askRemove: MutableState<Int?>,
) {
    @Composable
    fun ColumnScope.Content() {
        error.value?.let { ErrorNote(it) }

        FormCard {
            EventFormFields(host = host, draft = draft, groups = groups)
        }

        FormCard {
            QuestionSection(draft = draft)
        }

        FormCard {
            // VenueSection is built with the shared venue and capacity state, and its result is
            // then invoked with the card's receiver so that it renders inside this card.
            VenueSection(
                draft = draft,
                suggestions = suggestions,
                settledVenue = settledVenue,
                capacityText = capacityText,
            )(this)
        }

        FormCard {
            eventFormCardContent(draft)(this)
        }

        FormCard(title = "Price") {
            with(PriceSection(
                host = host,
                draft = draft,
                totalText = totalText,
                people = people,
                priceText = priceText,
            )) { Content() }
        }

        // Only the pricing strings "ticket" and "split" show this card. Any other value, including
        // one chosen in the price card above, hides it on the next recomposition.
        if (draft.value.pricing == "ticket" || draft.value.pricing == "split") {
            FormCard(title = "Age groups (optional)") {
                AgeGroupsContent(draft)(this)
            }
        }

        // Only offer a group when the host belongs to at least one.
        if (groups.value.isNotEmpty()) {
            FormCard(title = "Group") {
                // Each Pick is marked selected by comparing its id with draft.groupId, so exactly
                // one option matches. A tap replaces the draft with a copy, which triggers
                // recomposition.
                Pick("Not in a group", draft.value.groupId == null) { draft.value = draft.value.copy(groupId = null) }
                for (g in groups.value) {
                    Pick(g.name, draft.value.groupId == g.id) { draft.value = draft.value.copy(groupId = g.id) }
                }
                Text("Everyone in the group sees this event and gets an email when it goes live.", color = colors.muted, style = sans(14))
            }
        }

        // Church hosts get no visibility choice, so their draft keeps whatever visibility it
        // already holds.
        if (!host.isChurch) {
            FormCard(title = "Who can find it?") {
                Pick("Only people with the link", draft.value.visibility == "unlisted") {
                    draft.value = draft.value.copy(visibility = "unlisted")
                }
                Pick("Anyone nearby", draft.value.visibility == "public") {
                    draft.value = draft.value.copy(visibility = "public")
                }
            }
        }

        // The same error is shown again here, so it appears both above the first card and next to
        // the buttons.
        error.value?.let { ErrorNote(it) }

        // For example, ["Title", "Date"] renders as "Still needed: Title, Date". The buttons stay
        // enabled, and save receives the same list.
        if (missing.isNotEmpty()) {
            Text("Still needed: ${missing.joinToString(", ")}", color = colors.muted, style = sans(14))
        }

        // busy is checked first, so "Saving" replaces both the live and non-live labels while a
        // save runs.
        PrimaryButton(
            text = if (busy.value) "Saving" else if (live) "Save changes" else "Publish",
            onClick = {
                save(
                    missing, scope, error, busy, existing, host, onClose, draft,
                    priceText, totalText, capacityText, ctx, status = "published",
                )
            },
            enabled = !busy.value,
        )

        SecondaryButton(
            text = if (live) "Unpublish" else "Save draft",
            onClick = {
                if (!busy.value) {
                    // This button has no enabled flag, so the busy check here is what stops a
                    // second save while one is running. On a live event this unpublishes it by
                    // saving with status "draft".
                    save(
                        missing, scope, error, busy, existing, host, onClose, draft,
                        priceText, totalText, capacityText, ctx, status = "draft",
                    )
                }
            },
        )

        // New events (existing == null) and already cancelled ones get no cancel action.
        if (existing != null && existing.status != "cancelled") {
            Tap("Cancel event", colors.err) { askCancel.value = true }
        }

        if (existing != null) {
            // canRemove decides between the remove action and the explanation text. Setting
            // askRemove to 1 only makes it non-null.
            if (canRemove(existing)) {
                Tap("Remove event", colors.err) { askRemove.value = 1 }
            } else {
                Text(
                    "To remove a live event, cancel it first. You can remove it once it is cancelled or over.",
                    color = colors.muted, style = sans(14),
                )
            }
        }
    }
}
