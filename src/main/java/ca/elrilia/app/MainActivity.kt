/*
 * Shows one of three Compose shells, giving, events or admin, chosen by BuildConfig.APP, each a
 * column with the chosen section above a bottom NavigationBar. The chosen section is kept with
 * rememberSaveable, so it survives configuration changes. MainActivity reads every incoming
 * intent, at creation and later through onNewIntent, into two activity-owned states, pendingGive
 * and pendingLink. The giving shell switches to Give when pendingGive is non-null and passes the
 * value on to HomeScreen without clearing it. The events shell resolves pendingLink into an event
 * and clears it.
 */
package ca.elrilia.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Tabs of the giving shell. */
private enum class Section(val label: String) {
    /**
     * The order of the entries is the order of the tabs, because the bar iterates Section.entries.
     */
    Give("Give"), Scan("Scan"), Account("Account"), Events("Events")
}

/**
 * The giving shell: the chosen section above a bottom navigation bar.
 *
 * Opens on Events when the last chosen place was an events place, otherwise on Give.
 */
@Composable
private fun Root(store: ChurchStore, pendingGive: MutableState<String?>) {
    val ctx = LocalContext.current
    // A missing "placeKind" yields "", so Give is the start tab; this is read on every
    // recomposition but only feeds the initial value below, so a later change does not move the
    // current tab.
    val startsOnEvents =
        ctx.getSharedPreferences("elrilia", Context.MODE_PRIVATE).getString("placeKind", "") == "events"
    var section by rememberSaveable { mutableStateOf(if (startsOnEvents) Section.Events else Section.Give) }
    // A pending gift always brings the person back to Give.
    LaunchedEffect(pendingGive.value) {
        if (pendingGive.value != null) section = Section.Give
    }

    Column(
        Modifier.fillMaxSize().background(colors.paper).systemBarsPadding().imePadding(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            when (section) {
                // HomeScreen's trailing callback is its way to jump to the Events tab.
                Section.Give -> HomeScreen(store, pendingGive) { section = Section.Events }
                Section.Scan -> ScanScreen(store)
                Section.Account -> AccountScreen()
                Section.Events -> EventsTab()
                else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("${section.label} is coming next", color = colors.muted, style = sans(18))
                }
            }
        }
        NavigationBar(containerColor = colors.surface) {
            // Clicking an item only sets section, which recomposes the Box above with the matching
            // screen.
            Section.entries.forEach { item ->
                NavigationBarItem(
                    selected = section == item,
                    onClick = { section = item },
                    icon = {
                        val graphic = when (item) {
                            Section.Give -> SacredGlyphs.Give
                            Section.Scan -> SacredGlyphs.Scan
                            Section.Account -> SacredGlyphs.Account
                            Section.Events -> SacredGlyphs.Gift
                        }
                        ML.Icon(
                            icon = ML.resource(graphic),
                            contentDescription = item.label,
                            modifier = Modifier.size(24.dp),
                        )
                    },
                    label = { Text(item.label, style = sans(12)) },
                    // Brand colour for the selected tab, muted for the rest.
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = colors.brand, selectedTextColor = colors.brand,
                        indicatorColor = colors.brandSoft,
                        unselectedIconColor = colors.muted, unselectedTextColor = colors.muted,
                    ),
                )
            }
        }
    }
}

/**
 * Entries appear in the bar in declaration order: Discover, Organizations, Tickets, Host.
 */
private enum class EventsSection(val label: String, val hint: String) {
    Discover("Discover", "Concerts and welcoming meals near you."),
    Organizations("Organizations", "Pick an organization to see its events and gifts."),
    Tickets("Tickets", "Sign in to see your tickets."),
    Host("Host", "Sign in to host an event."),
}

/** The buyer's events shell: finding an event, its places, its tickets, and the host door. */
@Composable
private fun EventsRoot(pendingLink: MutableState<String?>) {
    var section by rememberSaveable { mutableStateOf(EventsSection.Discover) }
    // Held with remember, not rememberSaveable, so an opened event does not survive recreation of
    // the activity.
    var linked by remember { mutableStateOf<EventItem?>(null) }
    // Keyed on the link path; clearing it below reruns the effect with null, which returns at
    // once.
    LaunchedEffect(pendingLink.value) {
        val path = pendingLink.value ?: return@LaunchedEffect
        // The result may be null, in which case the tabs stay on screen.
        linked = EventsClient().eventForLink(path)
        // Cleared after resolving so the same path is not looked up again on the next
        // recomposition.
        pendingLink.value = null
    }
    // A linked event replaces the whole shell, and its close callback sets linked to null to bring
    // the tabs back; the early return also skips the AccountState setup below while the detail is
    // open.
    linked?.let { EventDetailScreen(it) { linked = null }; return }
    val ctx = LocalContext.current
    // One AccountState, built from the application context, is shared by the Tickets and Host
    // gates.
    val account = remember { AccountState(ctx.applicationContext) }
    Column(
        Modifier.fillMaxSize().background(colors.paper).systemBarsPadding().imePadding(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            when (section) {
                EventsSection.Discover -> DiscoverScreen()
                // The gate's content lambda receives two values that are passed straight to
                // MyTicketsScreen.
                EventsSection.Tickets -> SignInGate(
                    "Sign in with the email you registered with to see your tickets.", account,
                ) { e, s -> MyTicketsScreen(e, s) }
                // makeDefault is set and onFound does nothing, so picking an organization stays on
                // this tab.
                EventsSection.Organizations -> WorshipFinderScreen(makeDefault = true, onFound = {})
                EventsSection.Host -> SignInGate(
                    "Host a concert, meetup or shared meal. Sign in with your email, no password needed.", account,
                ) { e, s -> HostScreen(e, s) }
            }
        }
        NavigationBar(containerColor = colors.surface) {
            EventsSection.entries.forEach { item ->
                NavigationBarItem(
                    selected = section == item,
                    onClick = { section = item },
                    icon = {
                        val graphic = when (item) {
                            EventsSection.Discover -> SacredGlyphs.OrganizationPin
                            EventsSection.Organizations -> SacredGlyphs.OrganizationPin
                            EventsSection.Tickets -> SacredGlyphs.Gift
                            EventsSection.Host -> SacredGlyphs.Envelope
                        }
                        ML.Icon(
                            icon = ML.resource(graphic),
                            contentDescription = item.label,
                            modifier = Modifier.size(24.dp),
                        )
                    },
                    label = { Text(item.label, style = sans(12)) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = colors.brand, selectedTextColor = colors.brand,
                        indicatorColor = colors.brandSoft,
                        unselectedIconColor = colors.muted, unselectedTextColor = colors.muted,
                    ),
                )
            }
        }
    }
}

private enum class AdminSection(val label: String) {
    Gifts("Gifts"), Codes("Codes"), Events("Events"), Settings("Settings")
}

/** The admin shell: sign in once with your Elrilia account, then the giving dashboard. */
@Composable
private fun AdminRoot() {
    val ctx = LocalContext.current
    // Remembered with the application context so the same session serves login and every dashboard
    // tab.
    val session = remember { AdminSession(ctx.applicationContext) }
    var section by rememberSaveable { mutableStateOf(AdminSection.Gifts) }
    Column(
        Modifier.fillMaxSize().background(colors.paper).systemBarsPadding().imePadding(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // With no token, the login screen fills the whole column and no bar is shown; the
        // dashboard and bar are built only while token is non-null.
        if (session.token == null) {
            AdminLoginScreen(session = session)
        } else {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                when (section) {
                    AdminSection.Gifts -> DashboardScreen(session = session)
                    AdminSection.Codes -> CodesScreen(session = session)
                    // A new EventsClient carrying the session's token, wrapped in ChurchHost, is
                    // built each time this branch composes.
                    AdminSection.Events -> HostedEventsScreen(ChurchHost(EventsClient(session.token)))
                    AdminSection.Settings -> SettingsScreen(session = session)
                }
            }
            NavigationBar(containerColor = colors.surface) {
                AdminSection.entries.forEach { item ->
                    NavigationBarItem(
                        selected = section == item, onClick = { section = item },
                        icon = {
                            val graphic = when (item) {
                                AdminSection.Gifts -> SacredGlyphs.Envelope
                                AdminSection.Codes -> SacredGlyphs.Gift
                                AdminSection.Events -> SacredGlyphs.OrganizationPin
                                AdminSection.Settings -> SacredGlyphs.House
                            }
                            ML.Icon(icon = ML.resource(graphic), contentDescription = item.label, modifier = Modifier.size(24.dp))
                        },
                        label = { Text(item.label, style = sans(12)) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = colors.brand, selectedTextColor = colors.brand,
                            indicatorColor = colors.brandSoft,
                            unselectedIconColor = colors.muted, unselectedTextColor = colors.muted,
                        ),
                    )
                }
            }
        }
    }
}

/** Shows the shell that BuildConfig.APP names; a reminder's "giveSlug" or a VIEW link is handed to it. */
class MainActivity : ComponentActivity() {
    /**
     * Compose state owned by the activity, so values written by onNewIntent reach the
     * already-running composables; these fields are not saved in the instance bundle.
     */
    private val pendingGive = mutableStateOf<String?>(null)
    private val pendingLink = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the first composition already sees any slug or link.
        take(intent)
        setContent {
            ElriliaTheme {
                // "giving" and "events" pick their shells; any other value falls through to the
                // admin shell.
                when (BuildConfig.APP) {
                    "giving" -> Root(remember { ChurchStore(applicationContext) }, pendingGive)
                    "events" -> EventsRoot(pendingLink)
                    else -> AdminRoot()
                }
            }
        }
    }

    /**
     * Delivers an intent to the activity that is already running, so a reminder or link opened
     * while the app is showing is still handed to the shell.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        take(intent)
    }

    private fun take(intent: Intent?) {
        // Only a non-null extra overwrites pendingGive; an intent without it keeps the earlier
        // value.
        intent?.getStringExtra("giveSlug")?.let { pendingGive.value = it }
        // Only a VIEW intent with a URI path sets pendingLink, and only the path is kept, so data
        // with path "/e/abc" gives "/e/abc"; one intent may set both values.
        if (intent?.action == Intent.ACTION_VIEW) intent.data?.path?.let { pendingLink.value = it }
    }
}
