package ca.elrilia.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// "My places": every place the user has saved, one tap from giving. The
// empty state below points them to a QR code or a search by name.
@Composable
fun HomeScreen(
    store: ChurchStore,
    pendingGive: MutableState<String?> = mutableStateOf(null),
    // Passed through to the place-preference screen.
    showEvents: () -> Unit = {},
) {
    var finding by remember { mutableStateOf(false) }
    // Organization search, opened from the button at the bottom.
    var organisations by remember { mutableStateOf(false) }
    // First run: ask where the user gives, unless it was already asked
    // (see PlacePreference.asked) or they already have places.
    var asking by remember { mutableStateOf(false) }
    var giving by remember { mutableStateOf<Church?>(null) }
    // Tap a place to see its record before giving.
    var detail by remember { mutableStateOf<Church?>(null) }
    val ctx = LocalContext.current
    LaunchedEffect(Unit) {
        // Refresh the saved places when the screen first opens.
        store.refresh()
        // Runs after refresh, so the empty check sees the refreshed list; a user with saved places
        // is not prompted even if never asked.
        if (!PlacePreference.asked(ctx) && store.churches.isEmpty()) {
            asking = true
        }
    }

    // pendingGive holds the slug of a place to open Give for. The request is
    // cleared once handled, whether or not the place was found.
    LaunchedEffect(pendingGive.value) {
        // Setting the value to null below relaunches this effect, which then exits here.
        val slug = pendingGive.value ?: return@LaunchedEffect
        // Matches by slug only; the first saved place with that slug is used.
        val match = store.churches.find { it.slug == slug }
        if (match != null) {
            giving = match
        }
        // Cleared even with no match, so an unknown slug is dropped rather than retried on later
        // loads.
        pendingGive.value = null
    }

    // Checked before detail, first-run and search screens, so a pending Give (or a tapped Give)
    // always wins over whatever else is open.
    if (giving != null) {
        GiveScreen(church = giving!!, onClose = { giving = null })
        return
    }
    // Copied to a local val so the delegated state can be smart-cast to non-null.
    val detailChurch = detail
    if (detailChurch != null) {
        // Shows the store's current copy with the same slug so refreshed data appears; falls back
        // to the tapped copy if that slug is no longer saved.
        val resolved = store.churches.find { it.slug == detailChurch.slug } ?: detailChurch
        ChurchDetailScreen(
            church = resolved,
            store = store,
            onClose = { detail = null },
        )
        return
    }
    if (asking) {
        PlacePreferenceScreen(
            onDone = { asking = false },
            onBrowseEvents = showEvents,
        )
        return
    }
    if (organisations) {
        WorshipFinderScreen(onBack = { organisations = false }, directory = true)
        return
    }
    if (finding) {
        FindChurchScreen(store = store, onClose = { finding = false })
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.paper)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // An empty spacer as wide as the gear icon keeps the title centred.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Spacer(Modifier.width(48.dp))
            Text(
                "My places",
                color = colors.ink,
                style = sans(17, FontWeight.Bold),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
            )
            // Reopens the "where do you give" prompt.
            Icon(
                Icons.Filled.Tune,
                contentDescription = "Where do you give?",
                tint = colors.brand,
                modifier = Modifier
                    .size(48.dp)
                    .clickableNoRipple { asking = true }
                    .padding(12.dp),
            )
        }

        Text(
            "Give in seconds.\nReceipt in your inbox.",
            color = colors.ink,
            style = serif(36),
            modifier = Modifier.padding(top = 8.dp),
        )

        if (store.churches.isEmpty()) {
            Text(
                "Scan the QR code where you worship, or find it by name. We'll keep it here so giving next time is one tap.",
                color = colors.muted,
                style = sans(18),
            )
            PrimaryButton(
                "Find my ${PlacePreference.noun(ctx)}",
                onClick = { finding = true },
            )
        } else {
            // One card per saved place, in the store's order.
            store.churches.forEach { church ->
                ChurchCard(
                    church = church,
                    onOpen = { detail = church },
                    onGive = { giving = church },
                )
            }
            SecondaryButton("Add another place", onClick = { finding = true })
        }
        // Available whether or not they have places yet.
        SecondaryButton("Find an organization", onClick = { organisations = true })
    }
}

@Composable
fun ChurchCard(church: Church, onOpen: () -> Unit = {}, onGive: () -> Unit = {}) {
    val brand = parseHex(church.brandColor)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(colors.surface)
            .border(BorderStroke(1.dp, colors.line), RoundedCornerShape(18.dp))
    ) {
        // Brand colour stripe at the top of the card.
        Spacer(Modifier.fillMaxWidth().height(6.dp).background(brand))
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
            ) {
                Seal(church.name, brand)
                Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                    Text(church.name, color = colors.ink, style = serif(20, FontWeight.SemiBold))
                    Text(
                        "${church.city}, ${church.province}",
                        color = colors.muted,
                        style = sans(15),
                    )
                }
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = colors.muted)
            }
            VerifiedBadge(church.registeredCharity)
            // Shown when the place hasn't opened online giving.
            if (church.givingOpen == false) {
                Text(
                    "Online giving isn't open yet",
                    color = colors.muted,
                    style = sans(14),
                )
            }
            // Shown whatever givingOpen is; the notice above is informational only.
            PrimaryButton("Give", onClick = onGive)
        }
    }
}
