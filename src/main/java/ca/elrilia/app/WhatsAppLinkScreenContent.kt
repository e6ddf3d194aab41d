/*
 * Chooses the WhatsApp link screen body from the loaded status. A null status shows an error or a
 * spinner, an unavailable one shows a notice, "WORKING" shows the connected view, and any other
 * status shows the linking cards. Every piece of state is a caller-owned MutableState handed down
 * to child composables, so their writes to st, error or notice recompose this body. The notice and
 * error lines at the end sit below whichever branch ran.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import android.content.Context
import android.graphics.Bitmap

/** The body of the WhatsApp link screen: loading, unavailable, connected or not yet linked. */
@Composable
internal fun ColumnScope.WhatsAppLinkScreenContent(
    st: MutableState<WaStatus?>,
    error: MutableState<String?>,
    groups: MutableState<List<WaGroup>>,
    picked: MutableState<Set<String>>,
    scope: CoroutineScope,
    client: EventsClient,
    ctx: Context,
    notice: MutableState<String?>,
    busy: MutableState<Boolean>,
    query: MutableState<String>,
    showAdd: MutableState<Boolean>,
    confirmOff: MutableState<Boolean>,
    phone: MutableState<String>,
    pairing: MutableState<String?>,
    qr: MutableState<Bitmap?>,
    showQr: MutableState<Boolean>,
) {
    val s = st.value
    when {
        s == null -> {
            // ErrorNote returns a non-null Unit, so the spinner appears only while error is null.
            error.value?.let { ErrorNote(it) } ?: CircularProgressIndicator(color = colors.brand)
        }

        // This is checked before the status string, so an unavailable service never shows the
        // connected view.
        !s.available -> Text(
            "WhatsApp linking isn't switched on yet.",
            color = colors.muted, style = sans(16),
        )

        // An exact string match is required; any other status value falls through to the linking
        // branch.
        s.status == "WORKING" -> {
            FormCard("Connected") { with(LinkStatusColumn(s)) { invoke() } }
            FormCard("Your groups") {
                // The child returns a ColumnScope function, which is applied here to the card's
                // scope.
                WhatsAppLinkScreenGroupsColumn(groups, picked, scope, client, ctx, notice, error, busy)(this)
            }
            // Unkeyed, so the lambda is created once; clearing query makes each opening of the
            // dialog start with an empty search.
            val onAddGroup = remember { { query.value = ""; showAdd.value = true } }
            SecondaryButton("Add a group", onClick = onAddGroup)
            if (showAdd.value) {
                // The dialog's body and button share showAdd, so either can close it, as can
                // dismissing it from outside.
                AlertDialog(
                    onDismissRequest = { showAdd.value = false },
                    confirmButton = { WhatsAppLinkScreenAddButton(showAdd)() },
                    title = { AddGroupDialogTitle() },
                    text = {
                        WhatsAppLinkScreenAddBody(query, groups, picked, scope, client, showAdd, busy, notice, error)
                    },
                    containerColor = colors.surface,
                )
            }
            // Tapping only asks for confirmation; the disconnect itself runs from the confirm prompt.
            val onDisconnect = remember { { confirmOff.value = true } }
            Text(
                "Disconnect WhatsApp",
                color = colors.err, style = sans(17, FontWeight.Bold),
                modifier = Modifier.fillMaxWidth().clickableNoRipple(onDisconnect).padding(12.dp),
            )
        }

        else -> {
            Text(
                "Link your own WhatsApp so invitations, reminders and polls go out from your " +
                    "number, to your groups. This is not WhatsApp's official business route, so "
                    + "use it only with groups you know, and WhatsApp may restrict accounts that "
                    + "send too much.",
                color = colors.muted, style = sans(15),
            )
            FormCard("Link with your phone number") {
                // Gets both the snapshot s and the st holder, plus the qr, group and selection
                // holders, so it can update screen state and not just read it.
                WhatsAppLinkScreenPhone(
                    scope,
                    client,
                    s,
                    phone,
                    busy,
                    error,
                    pairing,
                    st,
                    qr,
                    groups,
                    picked,
                    showQr
                )(this)
            }
            FormCard("WhatsApp on another device?") {
                // Shares qr and showQr with the phone card, so both routes drive the same QR
                // state.
                WhatsAppLinkScreenOther(s, scope, client, showQr, qr, st, error, groups, picked)(this)
            }
        }
    }
    // Unlike the error below, the notice shows even while the status is still loading.
    notice.value?.let {
        Text(it, color = colors.verified, style = sans(16))
    }
    // Before the status has loaded, the error is shown in the loading branch above instead.
    error.value?.takeIf { st.value != null }?.let { ErrorNote(it) }
}
