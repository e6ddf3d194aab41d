/*
 * Connects the app to a church-wide WhatsApp link and prepares WhatsApp posts for single events.
 * Extension functions on EventsClient call the server's api/whatsapp endpoints and decode their
 * JSON replies, and helper functions write those replies into MutableState holders that the
 * screens share. WhatsAppLinkScreen owns the link screen's state and runs a poll loop through
 * refresh; it passes the same state objects to the content and dialog composables, which read and
 * change them. Pairing starts either with waStartPairing, which connects and then asks for a code,
 * or with a QR image that is fetched only while showQr is on. WhatsAppEventScreen loads one
 * event's plan with loadWhatsAppEvent and passes its state to its sub-screen and its confirmation
 * buttons.
 */
package ca.elrilia.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Reminder choices as label to minutes, for example 1440 = 24 × 60 for the day before.
 * LeadTimePicker selects a row only when its minutes equal the plan's value exactly, so a value
 * outside this list leaves no row selected.
 */
private val leads = listOf(
  "1 hour before" to 60,
  "3 hours before" to 180,
  "The day before" to 1440,
  "2 days before" to 2880,
)

// MARK: - Whole-church link (link / unlink / groups)

suspend fun EventsClient.waStatus(): WaStatus =
  jsonConfig.decodeFromString(WaStatus.serializer(), send("api/whatsapp/link", "GET", emptyMap()))

/**
 * Posts an empty body to the same path that waStatus reads with GET. The reply is not parsed, so
 * only a failure thrown by send reaches the caller.
 */
suspend fun EventsClient.waConnect() { send("api/whatsapp/link", "POST", body = obj()) }

/**
 * Returns the raw qr field. refresh removes everything up to the first comma before it decodes the
 * base64.
 */
suspend fun EventsClient.waQr(): String =
  jsonConfig.decodeFromString(WaQr.serializer(), send("api/whatsapp/link/qr", "GET")).qr

suspend fun EventsClient.waGroups(): List<WaGroup> =
  jsonConfig.decodeFromString(WaGroups.serializer(), send("api/whatsapp/link/groups", "GET")).groups

/**
 * Sends the whole chosen set, not a change, and returns the server's updated group list, which
 * saveWaGroups stores in place of the old list.
 */
suspend fun EventsClient.waSelect(ids: List<String>): List<WaGroup> =
  jsonConfig.decodeFromString(
    WaGroups.serializer(),
    send("api/whatsapp/link/groups", "POST", body = obj("chatIds" to ids)),
  ).groups

/**
 * The chat id goes in the query string, so it is URL-encoded as UTF-8 to keep reserved characters
 * from splitting the query.
 */
suspend fun EventsClient.waGroupLink(id: String): String =
  jsonConfig.decodeFromString(
    WaLink.serializer(),
    send("api/whatsapp/link/group-link?chatId=${URLEncoder.encode(id, "UTF-8")}", "GET"),
  ).url

/**
 * Posts the phone number and returns the pairing code from the reply.
 */
suspend fun EventsClient.waCode(phone: String): String =
  jsonConfig.decodeFromString(
    WaCode.serializer(),
    send("api/whatsapp/link/code", "POST", body = obj("phone" to phone)),
  ).code

suspend fun EventsClient.waDisconnect() {
  send("api/whatsapp/link/disconnect", "POST", body = obj())
}

/**
 * Fetches one event's info. loadWhatsAppEvent turns it into a plan, using the saved plan or the
 * defaults.
 */
suspend fun EventsClient.waEvent(id: String): WaEventInfo =
  jsonConfig.decodeFromString(WaEventInfo.serializer(), send("api/whatsapp/events/$id", "GET", emptyMap()))

/** Starts a session and asks for a pairing code for [phone]; the code shows until WhatsApp takes it. */
suspend fun waStartPairing(client: EventsClient, phone: String): String {
  // The session has to be started before a code can be requested, so the two calls run in this
  // order.
  client.waConnect()
  return client.waCode(phone.trim())
}

/** Waits [seconds], then reads the link status again. */
suspend fun waWait(client: EventsClient, seconds: Int): WaStatus {
  // Multiplying by a Long keeps the result a Long, so 5 seconds becomes 5_000 ms.
  delay(seconds * 1_000L)
  return client.waStatus()
}

// Groups and the picked set are loaded from the server only when the list is empty under
// WORKING, so polling never overwrites the user's ticks. Any other status empties the list.
/** Reloads the link status, and the groups or the QR code when they apply. */
suspend fun refresh(
  client: EventsClient, st: MutableState<WaStatus?>, error: MutableState<String?>, qr: MutableState<Bitmap?>,
  groups: MutableState<List<WaGroup>>, picked: MutableState<Set<String>>, showQr: MutableState<Boolean>,
) {
    // One catch covers the status, group and QR calls. A later failure leaves the earlier
    // assignments in place, so st can be updated while the groups stay stale.
    try {
      val s = client.waStatus()
      st.value = s
      error.value = null
      if (s.status != "WORKING") {
        // Emptying the list is what allows the next WORKING poll to reload the groups and the
        // ticks from the server.
        groups.value = emptyList()
      } else {
        qr.value = null
        if (groups.value.isEmpty()) {
          groups.value = client.waGroups()
          // The ticks start from the server's selected flags. After that, only saveWaGroups
          // changes them.
          picked.value = groups.value.filter { it.selected }.map { it.chatId }.toSet()
        }
      }
      // The QR is fetched only while the user has it open, and again on every poll, so a rotated
      // code replaces the old bitmap. decodeByteArray returns null for undecodable bytes, which
      // keeps the spinner on screen.
      if (s.status == "SCAN_QR_CODE" && showQr.value) {
        // The QR arrives as a data URL; keep only the base64 part.
        val raw = client.waQr().substringAfter(",")
        val bytes = Base64.decode(raw, Base64.DEFAULT)
        // Runs on every poll that matches, so the bitmap is replaced even if it has not changed.
        qr.value = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
      }
    } catch (e: Exception) {
      // Only the message is kept. It can be null, which leaves no error showing.
      error.value = e.message
    }
}

/** Saves [next] as the groups to use, then shows [done]. */
fun saveWaGroups(
  scope: CoroutineScope, client: EventsClient, busy: MutableState<Boolean>, groups: MutableState<List<WaGroup>>,
  picked: MutableState<Set<String>>, notice: MutableState<String?>, error: MutableState<String?>, next: Set<String>, done: String,
) {
    // busy stays true for the whole request, and finally clears it on failure as well.
    scope.launch {
      busy.value = true
      try {
        groups.value = client.waSelect(next.toList())
        // picked moves to next only after the server accepts it. On failure the user's earlier set
        // and the old groups stay.
        picked.value = next
        notice.value = done
        error.value = null
      } catch (e: Exception) {
        error.value = e.message
      } finally {
        busy.value = false
      }
    }
}

/** Opens a group in WhatsApp through its invite link, with its name on the clipboard. */
fun openGroupInWhatsApp(
  scope: CoroutineScope, client: EventsClient, ctx: Context, notice: MutableState<String?>, error: MutableState<String?>, g: WaGroup,
) {
    scope.launch {
      // A failed lookup turns into null, and null falls back to the plain wa.me address below.
      val link = try { client.waGroupLink(g.chatId) } catch (e: Exception) { null }
      (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("group", g.name))
      // The name is copied and the notice is set before WhatsApp opens, so both are there even
      // when the invite link is missing.
      notice.value = "Group name copied. If WhatsApp doesn't open the group, paste it into WhatsApp search."
      try {
        // FLAG_ACTIVITY_NEW_TASK lets the intent start from a Context that is not an Activity. Any
        // failure to start is reported as WhatsApp missing.
        ctx.startActivity(
          Intent(Intent.ACTION_VIEW, Uri.parse(link ?: "https://wa.me/"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
      } catch (e: Exception) { error.value = "WhatsApp isn't installed." }
    }
}

/** The label of the disconnect confirmation. */
@Composable
fun DisconnectLabel() = Text("Disconnect", color = colors.err, fontWeight = FontWeight.SemiBold)

/** The heading of the add-a-group dialog. */
@Composable
fun AddGroupDialogTitle() = Text("Add a group", color = colors.ink, style = sans(18, FontWeight.Bold))

/**
 * Holds every piece of state on the link screen and hands each holder, by reference, to the
 * content and the dialog so that they all act on the same values.
 */
@Composable
fun WhatsAppLinkScreen(client: EventsClient, onClose: () -> Unit) {
  val scope = rememberCoroutineScope()
  val st = remember { mutableStateOf<WaStatus?>(null) }
  val qr = remember { mutableStateOf<Bitmap?>(null) }
  val groups = remember { mutableStateOf<List<WaGroup>>(emptyList()) }
  // Chat ids the user has ticked, kept apart from groups so that a reload of the list does not
  // overwrite them.
  val picked = remember { mutableStateOf(emptySet<String>()) }
  val error = remember { mutableStateOf<String?>(null) }
  val notice = remember { mutableStateOf<String?>(null) }
  val busy = remember { mutableStateOf(false) }
  val confirmOff = remember { mutableStateOf(false) }
  val phone = remember { mutableStateOf("") }
  val pairing = remember { mutableStateOf<String?>(null) }
  // Controls whether refresh fetches the QR at all. Nothing is downloaded while this is false.
  val showQr = remember { mutableStateOf(false) }
  val showAdd = remember { mutableStateOf(false) }
  val query = remember { mutableStateOf("") }
  val ctx = LocalContext.current

  // Keyed on Unit, so the loop starts once when the screen enters composition and is cancelled
  // when it leaves. That cancellation is the only thing that ends the while(true).
  LaunchedEffect(Unit) {
    refresh(client, st, error, qr, groups, picked, showQr)
    // Poll faster while the link is starting or waiting for a scan.
    while (true) {
      // The status is read before each wait. For example, STARTING or SCAN_QR_CODE waits 4 s,
      // while WORKING or no status yet waits 15 s.
      delay(if (st.value?.status == "STARTING" || st.value?.status == "SCAN_QR_CODE") 4_000L else 15_000L)
      refresh(client, st, error, qr, groups, picked, showQr)
    }
  }

  SubScreen("WhatsApp for groups", onClose) {
    WhatsAppLinkScreenContent(st, error, groups, picked, scope, client, ctx, notice, busy, query, showAdd, confirmOff, phone, pairing, qr, showQr)
  }

  // Shown only after the content sets confirmOff. Both Cancel and a dismiss reset it.
  if (confirmOff.value) {
    AlertDialog(
      onDismissRequest = { confirmOff.value = false },
      text = { Text("You'd need to scan the code again to reconnect.") },
      confirmButton = { DisconnectButton(scope, client, confirmOff, groups, picked, st, error, qr, showQr) },
      dismissButton = { TextButton(onClick = { confirmOff.value = false }) { Text("Cancel") } },
      containerColor = colors.surface,
    )
  }
}


// MARK: - One-event prep

/** Loads an event's WhatsApp plan; with none saved, starts one from the server's defaults. */
suspend fun loadWhatsAppEvent(
  client: EventsClient, eventId: String, info: MutableState<WaEventInfo?>, plan: MutableState<WaPlan>,
  options: MutableState<String>, error: MutableState<String?>,
) {
    try {
      val i = client.waEvent(eventId)
      info.value = i
      // A saved plan wins. Otherwise the server defaults are used with the first group, and
      // chatId is "" when there are no groups.
      plan.value = i.plan ?: WaPlan(
        chatId = i.groups.firstOrNull()?.chatId ?: "",
        template = i.defaults.template,
        leadMinutes = i.defaults.leadMinutes,
        pollOptions = i.defaults.pollOptions,
      )
      // Puts the options into one editable string, so ["Yes", "No"] becomes "Yes, No".
      options.value = plan.value.pollOptions.joinToString(", ")
      error.value = null
    } catch (e: Exception) { error.value = e.message }
}

/** Which of the linked groups the plan goes to. */
@Composable
fun WaGroupField(groups: List<WaGroup>, plan: WaPlan, onChange: (WaPlan) -> Unit) =
  Choice(groups.map { it.chatId to it.name }, plan.chatId) { onChange(plan.copy(chatId = it)) }

/** How long before the event the reminder goes, one of [leads]. */
@Composable
fun LeadTimePicker(value: Int, onChange: (Int) -> Unit) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
          // The whole row and the radio button both report the same minutes, so tapping the label
          // also selects it.
          leads.forEach { (label, minutes) ->
            Row(
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(8.dp),
              modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable { onChange(minutes) }
                .padding(4.dp),
            ) {
              RadioButton(
                selected = value == minutes,
                onClick = { onChange(minutes) },
              )
              Text(label, style = sans(16), color = colors.ink, modifier = Modifier.weight(1f))
            }
          }
        }
}

/** An icon beside its label, inside a text button. */
@Composable
fun ActionLabel(icon: ImageVector, text: String) {
  // A null content description marks the icon as decorative, because the text beside it already
  // names the action.
  Icon(icon, null, Modifier.size(18.dp))
  Spacer(Modifier.width(6.dp))
  Text(text, fontWeight = FontWeight.SemiBold)
}

/**
 * Holds one event's prep state and shares it with the sub-screen and with both confirmation
 * buttons.
 */
@Composable
fun WhatsAppEventScreen(client: EventsClient, eventId: String, onClose: () -> Unit) {
  val scope = rememberCoroutineScope()
  val info = remember { mutableStateOf<WaEventInfo?>(null) }
  // A blank WaPlan stands in until loadWhatsAppEvent fills it in or sets an error.
  val plan = remember { mutableStateOf(WaPlan()) }
  val options = remember { mutableStateOf("") }
  val error = remember { mutableStateOf<String?>(null) }
  val notice = remember { mutableStateOf<String?>(null) }
  val busy = remember { mutableStateOf(false) }
  val confirmSend = remember { mutableStateOf(false) }
  val confirmPoll = remember { mutableStateOf(false) }

  // Loads once per entry into composition. If the load fails, the blank plan stays and error is
  // set.
  LaunchedEffect(Unit) { loadWhatsAppEvent(client, eventId, info, plan, options, error) }

  SubScreen("WhatsApp group", onClose) {
    // The call returns a function, which is then applied to the SubScreen content receiver.
    WhatsAppEventSubScreen(scope, client, eventId, info, error, plan, options, busy, notice, confirmSend, confirmPoll)(this)
  }

  // Each dialog appears only while its own flag is set. The confirm composables are called the
  // same way as the sub-screen, by invoking the function they return.
  if (confirmPoll.value) AlertDialog(
    onDismissRequest = { confirmPoll.value = false },
    title = { Text("Send a new poll now?", fontWeight = FontWeight.Bold) },
    text = { Text("The group gets asked again; answers start over.") },
    confirmButton = { ConfirmPollButton(scope, client, eventId, confirmPoll, busy, error, notice, info, plan, options)() },
    dismissButton = { TextButton(onClick = { confirmPoll.value = false }) { Text("Cancel") } },
    containerColor = colors.surface,
  )

  if (confirmSend.value) AlertDialog(
    onDismissRequest = { confirmSend.value = false },
    title = { Text("Send the message now?", fontWeight = FontWeight.Bold) },
    text = { Text("It goes to the group at once, as saved.") },
    confirmButton = { ConfirmSendButton(scope, client, eventId, confirmSend, busy, error, notice, info, plan, options)() },
    dismissButton = { TextButton(onClick = { confirmSend.value = false }) { Text("Cancel") } },
    containerColor = colors.surface,
  )
}
