package ca.elrilia.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Display text comes from label, not the constant name; Account is shown as "My giving".
 */
enum class Section(val label: String, val icon: ImageVector) {
    Give("Give", Icons.Filled.Favorite),
    Scan("Scan", Icons.Filled.QrCodeScanner),
    Events("Events", Icons.Filled.ConfirmationNumber),
    Account("My giving", Icons.Filled.AccountCircle),
}
