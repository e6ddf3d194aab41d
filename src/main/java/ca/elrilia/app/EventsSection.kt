package ca.elrilia.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.EditCalendar
import androidx.compose.ui.graphics.vector.ImageVector

/** The four sections of the events screen. */
enum class EventsSection(val label: String, val icon: ImageVector) {
    /**
     * Declaration order sets ordinals and entries order, so reordering changes iteration and any
     * stored ordinal.
     */
    Discover("Discover", Icons.Filled.AutoAwesome),
    Organizations("Organizations", Icons.Filled.AccountBalance),
    Tickets("Tickets", Icons.Filled.ConfirmationNumber),
    Host("Host", Icons.Filled.EditCalendar),
}
