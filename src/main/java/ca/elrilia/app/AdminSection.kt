package ca.elrilia.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.ListAlt
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file. Entries follow declaration order, so reordering them changes ordinal and
 * entries order.
 */
private enum class AdminSection(val label: String, val icon: ImageVector) {
    Gifts("Gifts", Icons.Filled.ListAlt),
    Codes("QR codes", Icons.Filled.QrCode2),
    Events("Events", Icons.Filled.ConfirmationNumber),
    Settings("Settings", Icons.Filled.Settings),
}
