/*
 * Shows one church's detail page: a header card with its identity, charity status and a Give
 * button, an optional About card, a weekly reminder card and a remove action. ChurchDetailScreen
 * keeps local Compose state seeded from the church and the store. It refreshes the page from Api
 * when it opens, and it swaps itself for GiveScreen while giving is true. Every reminder change
 * updates the local state and calls store.setReminder, either directly or through the notification
 * permission callback. About shows only the page fields that are filled in, and it routes each
 * link through openUrl.
 */
package ca.elrilia.app

import android.Manifest
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.text.DateFormatSymbols

@Composable
fun ChurchDetailScreen(church: Church, store: ChurchStore, onClose: () -> Unit) {
    val context = LocalContext.current
    var giving by remember { mutableStateOf(false) }
    // Starts from the page carried on the church, which may be null, and is replaced once the
    // refresh below returns one.
    var page by remember { mutableStateOf(church.page) }
    // Local copy of the stored reminder. Each edit assigns it and saves it together so the UI
    // reflects the change without re-reading the store.
    var reminder by remember { mutableStateOf(store.reminder(church)) }
    // Set only when the permission request is refused. Any later successful toggle clears it, and
    // it chooses the message at the foot of the reminder card.
    var denied by remember { mutableStateOf(false) }

    // Refresh so this church's "about" content stays current.
    LaunchedEffect(church.slug) {
        // Keyed on slug, so it reruns only for a different church. A network error or a null page
        // leaves the current page untouched.
        runCatching { Api.giveDetails(church.slug).church.page }.getOrNull()?.let { page = it }
    }

    // System back closes this screen.
    BackHandler(onBack = onClose)

    // While giving, GiveScreen replaces the detail UI. Its onClose flips the flag back, and this
    // screen recomposes with its remembered state intact.
    if (giving) {
        GiveScreen(church = church, onClose = { giving = false })
        return
    }

    // Only turn the reminder on once notification permission is granted.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) { denied = false; val r = reminder.copy(enabled = true); reminder = r; store.setReminder(church, r) }
        else denied = true
    }

    // Scroll is applied before padding, so the padding scrolls with the content.
    Column(
        modifier = Modifier.fillMaxSize().background(colors.paper)
            .verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Back", color = colors.brand, style = sans(17, FontWeight.Bold),
            modifier = Modifier.clickableNoRipple { onClose() }.padding(vertical = 6.dp))

        Card {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Seal(church.name, parseHex(church.brandColor), 56.dp)
                Column {
                    Text(church.name, style = serif(24, FontWeight.SemiBold), color = colors.ink)
                    Text("${church.city}, ${church.province}", style = sans(15), color = colors.muted)
                }
            }
            VerifiedBadge(church.registeredCharity)
            // Compared with false, so an unknown (null) value shows no notice. The Give button is
            // shown either way.
            if (church.givingOpen == false) {
                Text("Online giving isn't open yet", style = sans(14), color = colors.muted)
            }
            // With a charity number this reads "Registered charity N" in monospace. Without one it
            // explains that only a donation receipt is issued.
            Text(
                church.charityNumber?.let { "Registered charity $it" }
                    ?: "Not a registered charity. Gifts get a donation receipt, not a tax receipt.",
                style = if (church.charityNumber != null) mono(14) else sans(15), color = colors.muted,
            )
            // Setting giving triggers the early return above on the next recomposition.
            PrimaryButton("Give") { giving = true }
        }

        // About the church, once its page is known.
        page?.let { About(it, church.name) }

        // Weekly reminder to give.
        Card {
            Text("Weekly reminder", style = sans(15, FontWeight.Bold), color = colors.muted)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                Text("Remind me to give", style = sans(17), color = colors.ink)
                // Turning the switch on under API 33 or later without POST_NOTIFICATIONS only
                // launches the permission request, and the switch stays off until the callback
                // enables it. Turning it off, or turning it on with permission already granted or
                // on an older API, saves at once. For example, on API 34 with permission not
                // granted, on=true calls ask.launch and nothing is stored yet.
                Switch(
                    checked = reminder.enabled,
                    onCheckedChange = { on ->
                        val needsPermission = on && Build.VERSION.SDK_INT >= 33 &&
                            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                            PackageManager.PERMISSION_GRANTED
                        if (needsPermission) ask.launch(Manifest.permission.POST_NOTIFICATIONS)
                        else { denied = false; val r = reminder.copy(enabled = on); reminder = r; store.setReminder(church, r) }
                    },
                    colors = SwitchDefaults.colors(checkedTrackColor = colors.brand),
                )
            }
            // Day and time rows appear only while enabled. The weekday, hour and minute stay in
            // the reminder when it is switched off.
            if (reminder.enabled) {
                // Pick the weekday and time.
                var dayOpen by remember { mutableStateOf(false) }
                // The weekdays array uses the default locale and is indexed like Calendar, 1 for
                // Sunday through 7 for Saturday. Index 0 is unused, so reminder.weekday is
                // expected in 1..7.
                val days = remember { DateFormatSymbols.getInstance().weekdays } // 1=Sunday
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                    Text("Day", style = sans(17), color = colors.ink)
                    Box {
                        Text(days[reminder.weekday], style = sans(17, FontWeight.Bold), color = colors.brand,
                            modifier = Modifier.clickableNoRipple { dayOpen = true }.padding(8.dp))
                        // Picking a day saves it straight to the store and closes the menu. There
                        // is no separate confirm step.
                        DropdownMenu(expanded = dayOpen, onDismissRequest = { dayOpen = false }) {
                            (1..7).forEach { d ->
                                DropdownMenuItem(text = { Text(days[d]) }, onClick = {
                                    val r = reminder.copy(weekday = d)
                                    reminder = r; store.setReminder(church, r); dayOpen = false
                                })
                            }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                    Text("Time", style = sans(17), color = colors.ink)
                    val h = reminder.hour
                    // Converts the stored 24-hour value to 12-hour text. Hour 0 shows as 12 AM,
                    // hour 12 as 12 PM, and hour 17 with minute 5 as "5:05 PM".
                    Text(String.format("%d:%02d %s", if (h % 12 == 0) 12 else h % 12, reminder.minute, if (h < 12) "AM" else "PM"),
                        style = sans(17, FontWeight.Bold), color = colors.brand,
                        modifier = Modifier.clickableNoRipple {
                            // The dialog shows a 12-hour picker seeded with the current time, but
                            // it reports hh in 24-hour form, which is stored as is.
                            TimePickerDialog(context, { _, hh, mm ->
                                val r = reminder.copy(hour = hh, minute = mm)
                                reminder = r; store.setReminder(church, r)
                            }, reminder.hour, reminder.minute, false).show()
                        }.padding(8.dp))
                }
            }
            // After a refusal this points the user to Settings, since the switch alone can't
            // enable notifications then.
            Text(
                if (denied) "Notifications are off for Elrilia. Turn them on in Settings, then try again."
                else "A gentle nudge each week. Tap it to give, even if you can't make it in person.",
                style = sans(14), color = colors.muted,
            )
        }

        // Removes the church from the store and closes at once, with no confirmation.
        Text("Remove from my places", style = sans(17, FontWeight.Bold), color = colors.err,
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().clickableNoRipple { store.remove(church); onClose() }.padding(12.dp))
    }
}

/**
 * Shared container for the cards. Clipping before the background rounds the fill, and padding is
 * applied inside it.
 */
@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(colors.surface).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp), content = content,
    )
}

/**
 * Each section appears only when its field is non-empty, so a sparse page yields a short card.
 */
@Composable
fun About(page: ChurchPage, name: String) {
    Card {
        Text("About", style = sans(15, FontWeight.Bold), color = colors.muted)
        page.photoUrl?.let {
            AsyncImage(
                model = it, contentDescription = "Photo of $name",
                modifier = Modifier.fillMaxWidth().height(190.dp).clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop,
            )
        }
        if (page.tagline.isNotEmpty()) Text(page.tagline, style = serif(19), color = colors.ink)
        if (page.about.isNotEmpty()) Text(page.about, style = sans(16), color = colors.ink)
        if (page.meetingTimes.isNotEmpty()) Labeled("When we meet", page.meetingTimes)
        if (page.address.isNotEmpty()) Labeled("Where", page.address)
        // Context is captured here because the click lambdas below run outside composition.
        val ctx = LocalContext.current
        // Fixed display order. Entries that are null or blank are skipped in the loop.
        val links = listOf(
            "Website" to page.website, "Facebook" to page.facebook,
            "Instagram" to page.instagram, "YouTube" to page.youtube,
        )
        for ((label, url) in links) if (!url.isNullOrBlank()) Link(label) { openUrl(ctx, url) }
        page.contactPhone?.takeIf { it.isNotBlank() }?.let { phone ->
            Link(phone) {
                // Keeps only digits and '+', so "+1 (234) 567-8900" dials "tel:+12345678900".
                val digits = phone.filter { it.isDigit() || it == '+' }
                openUrl(ctx, "tel:$digits")
            }
        }
        // The address is placed into the mailto URI as written, with no encoding.
        page.contactEmail?.takeIf { it.isNotBlank() }?.let { email ->
            Link(email) { openUrl(ctx, "mailto:$email") }
        }
    }
}

/** Open a web or tel/mailto URL, guarding against a missing handler. */
fun openUrl(ctx: Context, uri: String) =
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }

/**
 * Label and value split the width 1 to 1.4. A long value wraps, right-aligned, within its share.
 */
@Composable
private fun Labeled(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, style = sans(17), color = colors.ink, modifier = Modifier.weight(1f))
        Text(value, style = sans(17), color = colors.muted, textAlign = TextAlign.End, modifier = Modifier.weight(1.4f))
    }
}

/**
 * A tappable line in brand colour. The vertical padding is added after the click modifier, so it
 * enlarges the spacing without enlarging the tap area.
 */
@Composable
private fun Link(text: String, onClick: () -> Unit) {
    Text(text, style = sans(17), color = colors.brand, modifier = Modifier.clickableNoRipple(onClick).padding(vertical = 4.dp))
}
