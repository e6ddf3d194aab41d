package ca.elrilia.app

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// One-line placeholders for what MainActivity.kt names while its file is not in the build yet.
// Each area removes its own lines as its files come in; then this file goes.

// giving (issues 3, 5, 6)
@Composable fun HomeScreen(store: ChurchStore, pendingGive: androidx.compose.runtime.MutableState<String?>, onEvents: () -> Unit) = Text("Give")
@Composable fun ScanScreen(store: ChurchStore) = Text("Scan")
@Composable fun WorshipFinderScreen(makeDefault: Boolean, onFound: () -> Unit) = Text("Organizations")

// hosting (issue 8)
@Composable fun HostDoor() = Text("Host")
@Composable fun HostScreen(client: EventsClient, account: AccountState) = Text("Host")
@Composable fun HostedEventsScreen(host: ChurchHost) = Text("Events")
class ChurchHost(val client: EventsClient)
suspend fun EventsClient.searchPlaces(q: String): List<PlaceSuggestion> = emptyList()

// admin (issues 12, 13, 14)
@Composable fun DashboardScreen(session: AdminSession) = Text("Gifts")
@Composable fun CodesScreen(session: AdminSession) = Text("Codes")
@Composable fun SettingsScreen(session: AdminSession) = Text("Settings")
