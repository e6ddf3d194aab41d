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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Labels paired with lead times in minutes, for example 1440 = 24 × 60 and 2880 = 48 × 60. A saved
 * leadMinutes outside this list leaves no reminder option selected.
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

suspend fun EventsClient.waConnect() { send("api/whatsapp/link", "POST", body = obj()) }

suspend fun EventsClient.waQr(): String =
  jsonConfig.decodeFromString(WaQr.serializer(), send("api/whatsapp/link/qr", "GET")).qr

suspend fun EventsClient.waGroups(): List<WaGroup> =
  jsonConfig.decodeFromString(WaGroups.serializer(), send("api/whatsapp/link/groups", "GET")).groups

suspend fun EventsClient.waSelect(ids: List<String>): List<WaGroup> =
  jsonConfig.decodeFromString(
    WaGroups.serializer(),
    send("api/whatsapp/link/groups", "POST", body = obj("chatIds" to ids)),
  ).groups

/**
 * The chat id goes into a query string, so it is URL-encoded here. The event id in the paths below
 * is inserted as is.
 */
suspend fun EventsClient.waGroupLink(id: String): String =
  jsonConfig.decodeFromString(
    WaLink.serializer(),
    send("api/whatsapp/link/group-link?chatId=${URLEncoder.encode(id, "UTF-8")}", "GET"),
  ).url

suspend fun EventsClient.waCode(phone: String): String =
  jsonConfig.decodeFromString(
    WaCode.serializer(),
    send("api/whatsapp/link/code", "POST", body = obj("phone" to phone)),
  ).code

suspend fun EventsClient.waDisconnect() {
  send("api/whatsapp/link/disconnect", "POST", body = obj())
}

suspend fun EventsClient.waEvent(id: String): WaEventInfo =
  jsonConfig.decodeFromString(WaEventInfo.serializer(), send("api/whatsapp/events/$id", "GET", emptyMap()))

@Composable
fun WhatsAppLinkScreen(client: EventsClient, onClose: () -> Unit) {
  val scope = rememberCoroutineScope()
  var st by remember { mutableStateOf<WaStatus?>(null) }
  var qr by remember { mutableStateOf<Bitmap?>(null) }
  var groups by remember { mutableStateOf<List<WaGroup>>(emptyList()) }
  var picked by remember { mutableStateOf(emptySet<String>()) }
  var error by remember { mutableStateOf<String?>(null) }
  var notice by remember { mutableStateOf<String?>(null) }
  var busy by remember { mutableStateOf(false) }
  var confirmOff by remember { mutableStateOf(false) }
  var phone by remember { mutableStateOf("") }
  var pairing by remember { mutableStateOf<String?>(null) }
  var showQr by remember { mutableStateOf(false) }
  var showAdd by remember { mutableStateOf(false) }
  var query by remember { mutableStateOf("") }
  val ctx = LocalContext.current

  // Groups and the picked set are loaded from the server only when the list is empty under
  // WORKING, so polling never overwrites the user's ticks. Any other status, including NOTWEB,
  // empties the list, which then shows "Loading groups…".
  suspend fun refresh() {
    try {
      val s = client.waStatus()
      st = s
      error = null
      if (s.status != "WORKING") {
        groups = emptyList()
      } else {
        // Once linked, a leftover QR bitmap is dropped.
        qr = null
        if (groups.isEmpty()) {
          groups = client.waGroups()
          picked = groups.filter { it.selected }.map { it.chatId }.toSet()
        }
      }
      // The QR is fetched only while the user has it open, and again on every poll, so a rotated
      // code replaces the old bitmap. decodeByteArray returns null for undecodable bytes, which
      // leaves "Refreshing…" on screen.
      if (s.status == "SCAN_QR_CODE" && showQr) {
        val q = client.waQr()
        // The QR arrives as a data URL; keep only the base64 part.
        val raw = q.substringAfter(",")
        val bytes = Base64.decode(raw, Base64.DEFAULT)
        qr = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
      }
    } catch (e: Exception) {
      // Any failure, including invalid base64 from Base64.decode, keeps the previous status and
      // bitmap and only shows the message.
      error = e.message
    }
  }

  // Keyed on Unit, this runs once while the screen is shown and is cancelled with it, which also
  // ends the polling loop.
  LaunchedEffect(Unit) {
    refresh()
    // Poll faster while the link is starting or waiting for a scan.
    while (true) {
      // Polls every 4 s while STARTING or SCAN_QR_CODE and every 15 s otherwise, including when no
      // status has loaded yet.
      delay(if (st?.status == "STARTING") 4_000L else if (st?.status == "SCAN_QR_CODE") 4_000L else 15_000L)
      refresh()
    }
  }

  // Sends the whole selected set rather than a change, and the returned list replaces groups.
  // picked takes the requested set, not the server's selected flags.
  fun save(next: Set<String>, done: String) {
    scope.launch {
      busy = true
      try {
        groups = client.waSelect(next.toList())
        picked = next
        notice = done
        error = null
      } catch (e: Exception) {
        error = e.message
      } finally {
        busy = false
      }
    }
  }

  // The group name is copied before launching, so it is on the clipboard even when the group link
  // fails and the generic wa.me address is opened instead.
  fun open(g: WaGroup) {
    scope.launch {
      val link = try { client.waGroupLink(g.chatId) } catch (e: Exception) { null }
      (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("group", g.name))
      notice = "Group name copied. If WhatsApp doesn't open the group, paste it into WhatsApp search."
      try {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that may not be an Activity. If no
        // app handles the URL, the exception is shown as an error.
        ctx.startActivity(
          Intent(Intent.ACTION_VIEW, Uri.parse(link ?: "https://wa.me/"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
      } catch (e: Exception) { error = "WhatsApp isn't installed." }
    }
  }

  SubScreen("WhatsApp for groups", onClose) {
    Text(
      "Link your church's WhatsApp so events prepare service groups. " +
        "Needs a phone number you can set aside for this.",
      color = Ink2,
      style = MaterialTheme.typography.bodySmall,
    )

    // A local copy lets the delegated state smart-cast to non-null below.
    val s = st
    if (s == null) {
      Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        Text("Checking…", color = Ink2, style = MaterialTheme.typography.bodySmall)
      }
    } else {
      // Status
      Text(
        s.message ?: s.status,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.bodySmall,
      )

      // NOTWEB is shown with the linked card as well as WORKING.
      if (s.status == "WORKING" || s.status == "NOTWEB") {
        // Linked
        Card(
          colors = CardDefaults.cardColors(containerColor = colors.surface),
          shape = RoundedCornerShape(14.dp),
        ) {
          Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
              Text(
                s.name ?: (s.phone ?: "WhatsApp"),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
              )
              TextButton(onClick = { confirmOff = true }) {
                Text("Disconnect", color = Danger, fontWeight = FontWeight.SemiBold)
              }
            }
            Text("Pick every WhatsApp group of your church.", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
            if (groups.isEmpty()) {
              Text("Loading groups…", color = Ink2, style = MaterialTheme.typography.bodySmall)
            } else {
              // Hiding the search clears the query so the full list comes back.
              TextButton(onClick = {
                showAdd = !showAdd
                if (!showAdd) query = ""
              }) { Text(if (showAdd) "Hide search" else "Find a group", fontWeight = FontWeight.SemiBold) }
              if (showAdd) {
                OutlinedTextField(
                  value = query,
                  onValueChange = { query = it },
                  placeholder = { Text("Search groups") },
                  singleLine = true,
                  modifier = Modifier.fillMaxWidth(),
                )
              }
              // Tapping the name opens the group in WhatsApp; the checkbox selects it.
              groups.filter { query.isBlank() || it.name.contains(query.trim(), ignoreCase = true) }.forEach { g ->
                val active = g.chatId in picked
                Row(verticalAlignment = Alignment.CenterVertically) {
                  Text(
                    g.name + if (active) "  ✓" else "",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier
                      .weight(1f)
                      .clip(RoundedCornerShape(10.dp))
                      .clickable { open(g) }
                      .padding(vertical = 8.dp, horizontal = 6.dp),
                  )
                  // Checkboxes are disabled while busy so each toggle builds its set from a picked
                  // that already reflects the previous save.
                  Checkbox(
                    checked = active,
                    enabled = !busy,
                    onCheckedChange = { set ->
                      val next = if (set) picked + g.chatId else picked - g.chatId
                      save(next, "Saved.")
                    },
                  )
                }
              }
              Text(
                "Missing a group? Add a paid tier to your WAHA key and reconnect.",
                style = MaterialTheme.typography.labelSmall,
                color = Ink3,
              )
            }
          }
        }
      } else {
        // Link controls
        Card(
          colors = CardDefaults.cardColors(containerColor = colors.surface),
          shape = RoundedCornerShape(14.dp),
        ) {
          Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(
              enabled = !busy,
              onClick = {
                scope.launch {
                  busy = true
                  // Any earlier pairing code is dropped, and the refresh runs after connect so the
                  // status reflects the new session.
                  try { client.waConnect(); pairing = null; notice = "Generating a code…"; refresh() }
                  catch (e: Exception) { error = e.message }
                  finally { busy = false }
                }
              },
              modifier = Modifier.fillMaxWidth(),
              shape = RoundedCornerShape(12.dp),
            ) { Text("Connect WhatsApp", fontWeight = FontWeight.Bold) }

            Text(
              "Pair without scanning",
              style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold,
            )
            OutlinedTextField(
              value = phone,
              onValueChange = { phone = it },
              placeholder = { Text("Phone number to link") },
              singleLine = true,
              modifier = Modifier.fillMaxWidth(),
            )
            Text(
              "This becomes the linked account — a number you can set aside, not your personal one.",
              style = MaterialTheme.typography.labelSmall, color = Ink3,
            )
            pairing?.let { code ->
              Text(
                code, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium.copy(letterSpacing = 4.sp),
                fontFamily = FontFamily.Monospace,
              )
              Text("Enter this in WhatsApp → Linked Devices.", style = MaterialTheme.typography.labelSmall, color = Ink2)
            }
            OutlinedButton(
              enabled = !busy && phone.isNotBlank(),
              onClick = {
                scope.launch {
                  busy = true
                  // The phone is trimmed before sending. The button stays disabled while the field
                  // is blank.
                  try { pairing = client.waCode(phone.trim()); notice = null }
                  catch (e: Exception) { error = e.message }
                  finally { busy = false }
                }
              },
              modifier = Modifier.fillMaxWidth(),
              shape = RoundedCornerShape(12.dp),
            ) { Text(if (pairing != null) "New pairing code" else "Get pairing code", fontWeight = FontWeight.SemiBold) }

            // Scan instead
            TextButton(
              onClick = {
                showQr = !showQr
                if (showQr) scope.launch { refresh() } else { qr = null }
              },
              modifier = Modifier.fillMaxWidth(),
            ) { Text(if (showQr) "Hide QR code" else "Scan a QR code instead", fontWeight = FontWeight.SemiBold) }
            if (showQr) {
              qr?.let { bmp ->
                Image(
                  bmp.asImageBitmap(), "QR",
                  modifier = Modifier.size(220.dp).align(Alignment.CenterHorizontally),
                )
              } ?: Text("Refreshing…", color = Ink2, style = MaterialTheme.typography.bodySmall)
            }
          }
        }
      }

      notice?.let { n -> Text(n, color = Ink2, style = MaterialTheme.typography.bodySmall) }
      error?.let { e -> Text(e, color = Danger, style = MaterialTheme.typography.bodySmall) }
    }
  }

  // Emptying groups before refresh matters because refresh only fetches groups while the list is
  // empty; otherwise a later reconnect would keep showing the old account's groups and selections.
  if (confirmOff) {
    AlertDialog(
      onDismissRequest = { confirmOff = false },
      text = { Text("You'd need to scan the code again to reconnect.") },
      confirmButton = {
        TextButton(onClick = {
          confirmOff = false
          scope.launch {
            try { client.waDisconnect(); groups = emptyList(); refresh() }
            catch (e: Exception) { error = e.message }
          }
        }) { Text("Disconnect", color = Danger, fontWeight = FontWeight.SemiBold) }
      },
      dismissButton = { TextButton(onClick = { confirmOff = false }) { Text("Cancel") } },
      containerColor = colors.surface,
    )
  }
}

// MARK: - One-event prep

@Composable
fun WhatsAppEventScreen(client: EventsClient, eventId: String, onClose: () -> Unit) {
  val scope = rememberCoroutineScope()
  var info by remember { mutableStateOf<WaEventInfo?>(null) }
  var plan by remember { mutableStateOf(WaPlan()) }
  var options by remember { mutableStateOf("") }
  var error by remember { mutableStateOf<String?>(null) }
  var notice by remember { mutableStateOf<String?>(null) }
  var busy by remember { mutableStateOf(false) }
  var confirmSend by remember { mutableStateOf(false) }
  var confirmPoll by remember { mutableStateOf(false) }

  suspend fun load() {
    try {
      val i = client.waEvent(eventId)
      info = i
      // A saved plan wins. Otherwise the server defaults are used with the first group, and
      // groupId is "" when there are no groups.
      plan = i.plan ?: WaPlan(
        groupId = i.groups.firstOrNull()?.chatId ?: "",
        template = i.defaults.template,
        leadMinutes = i.defaults.leadMinutes,
        pollOptions = i.defaults.pollOptions,
      )
      // For example, ["Read", "Serve"] becomes "Read, Serve". Every load, including the ones after
      // prepare and send, replaces unsaved edits to the plan and to this text.
      options = plan.pollOptions.joinToString(", ")
      error = null
    } catch (e: Exception) { error = e.message }
  }

  LaunchedEffect(Unit) { load() }

  SubScreen("WhatsApp group", onClose) {
    val i = info
    // Until info arrives, a load error takes the place of the loading text.
    if (i == null) {
      Text(error ?: "Loading…", color = Ink3, style = MaterialTheme.typography.bodySmall)
    } else {
      Text(
        when (i.title?.isNotEmpty() == true) { true -> "Prepare your service group for ${i.title}."; else -> "Prepare your service groups." },
        color = Ink2, style = MaterialTheme.typography.bodySmall,
      )

      if (i.groups.isEmpty()) {
        Text("No WhatsApp groups are linked. Link the church first.", color = Ink2, style = MaterialTheme.typography.bodySmall)
      } else {
        Text("Which group?", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(6.dp))
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
          i.groups.forEach { g ->
            Row(
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(8.dp),
              modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable { plan = plan.copy(groupId = g.chatId) }
                .padding(4.dp),
            ) {
              RadioButton(
                selected = plan.groupId == g.chatId,
                onClick = { plan = plan.copy(groupId = g.chatId) },
              )
              Text(g.name, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            }
          }
        }

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
          Text("Date & time", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
          OutlinedTextField(
            value = plan.startsAt, onValueChange = { plan = plan.copy(startsAt = it) },
            placeholder = { Text("Date & time, e.g. Sat, May 9 · 9am") }, singleLine = true,
            modifier = Modifier.fillMaxWidth(),
          )
        }

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
          Text("Details for the group", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
          OutlinedTextField(
            value = plan.template,
            onValueChange = { plan = plan.copy(template = it) },
            minLines = 2, modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Read/serve sign-up for {title} — {link}") },
          )
          Text("Placeholders: {title} {date} {link}", style = MaterialTheme.typography.labelSmall, color = Ink3)
        }

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
          Text("Reminder", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
          leads.forEach { (label, minutes) ->
            Row(
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(8.dp),
              modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable { plan = plan.copy(leadMinutes = minutes) }
                .padding(4.dp),
            ) {
              RadioButton(
                selected = plan.leadMinutes == minutes,
                onClick = { plan = plan.copy(leadMinutes = minutes) },
              )
              Text(label, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            }
          }
        }

        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
          Text("Pin automatically", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
          Switch(checked = plan.pin, onCheckedChange = { plan = plan.copy(pin = it) })
        }

        OutlinedButton(
          enabled = !busy,
          onClick = {
            scope.launch {
              busy = true
              try {
                // Poll options are not part of the prepared plan; they are sent only with the
                // poll.
                client.send("api/whatsapp/events/$eventId/prepare", "POST", body = obj(
                  "groupId" to plan.groupId, "startsAt" to plan.startsAt, "template" to plan.template,
                  "leadMinutes" to plan.leadMinutes, "pin" to plan.pin,
                ))
                // On success, load replaces the plan with the server's copy.
                notice = "Group set up."
                load()
              } catch (e: Exception) { error = e.message } finally { busy = false }
            }
          },
          modifier = Modifier.fillMaxWidth(),
          shape = RoundedCornerShape(12.dp),
        ) { Text("Prepare group", fontWeight = FontWeight.Bold) }

        Spacer(Modifier.height(6.dp))

        // Read from the saved plan, not the edited one. Once it is set, the button stays enabled
        // but a tap does nothing.
        val signupSentAt = i.plan?.signupSentAt
        OutlinedButton(
          enabled = !busy,
          onClick = { if (signupSentAt == null) confirmSend = true },
          modifier = Modifier.fillMaxWidth(),
          shape = RoundedCornerShape(12.dp),
        ) {
          Text(
            if (signupSentAt == null) "Send signup link" else "Signup link sent ✓",
            fontWeight = FontWeight.Bold,
          )
        }

        // Also read from the saved plan; once it is set, the poll button is disabled.
        val pollSentAt = i.plan?.pollSentAt
        Text("Poll — what do families serve?", color = Ink2, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
        OutlinedTextField(
          value = options, onValueChange = { options = it },
          placeholder = { Text("Options, comma separated") },
          minLines = 2, modifier = Modifier.fillMaxWidth(),
        )
        Text("Families vote which part they can serve, so the reminder lists who's in.", style = MaterialTheme.typography.labelSmall, color = Ink3)
        OutlinedButton(
          enabled = !busy && pollSentAt == null,
          onClick = { confirmPoll = true },
          modifier = Modifier.fillMaxWidth(),
          shape = RoundedCornerShape(12.dp),
        ) { Text(if (pollSentAt == null) "Send poll to group" else "Poll sent ✓", fontWeight = FontWeight.Bold) }
      }

      notice?.let { n -> Text(n, color = Ink2, style = MaterialTheme.typography.bodySmall) }
      error?.let { e -> Text(e, color = Danger, style = MaterialTheme.typography.bodySmall) }
    }
  }

  // The dialog closes before the request starts. busy then disables the send buttons until it
  // finishes.
  if (confirmPoll) AlertDialog(
    onDismissRequest = { confirmPoll = false },
    title = { Text("Send the family poll now?", fontWeight = FontWeight.Bold) },
    text = { Text("People get asked what they serve. It's sent once.") },
    confirmButton = {
      TextButton(onClick = {
        confirmPoll = false
        scope.launch {
          busy = true
          try {
            // Options are split on commas, trimmed, and emptied entries dropped, so "Read, ,
            // Serve," sends ["Read", "Serve"]. The group is taken from the saved plan and may be
            // null if the group was never prepared; an unsaved radio choice is not used.
            client.send(
              "api/whatsapp/events/$eventId/poll", "POST",
              body = obj("options" to (options.split(",").map { it.trim() }.filter { it.isNotEmpty() }), "groupId" to info?.plan?.groupId),
            )
            notice = "Poll sent."
            load()
          } catch (e: Exception) { error = e.message } finally { busy = false }
        }
      }) { Text("Send now") }
    },
    dismissButton = { TextButton(onClick = { confirmPoll = false }) { Text("Cancel") } },
    containerColor = colors.surface,
  )

  if (confirmSend) AlertDialog(
    onDismissRequest = { confirmSend = false },
    title = { Text("Send the signup link now?", fontWeight = FontWeight.Bold) },
    text = { Text("People can sign up early. It's sent once; the group can't be changed after.") },
    confirmButton = {
      TextButton(onClick = {
        confirmSend = false
        scope.launch {
          busy = true
          try {
            // The group comes from the saved plan, or "" if there is none, while the template and
            // lead time come from the edited plan.
            client.send(
              "api/whatsapp/events/$eventId/send-signup", "POST",
              body = obj("groupId" to (info?.plan?.groupId ?: ""), "template" to plan.template, "leadMinutes" to plan.leadMinutes),
            )
            notice = "Signup link sent."
            load()
          } catch (e: Exception) { error = e.message } finally { busy = false }
        }
      }) { Text("Send now") }
    },
    dismissButton = { TextButton(onClick = { confirmSend = false }) { Text("Cancel") } },
    containerColor = colors.surface,
  )
}
