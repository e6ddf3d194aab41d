/*
 * Enumerates the kinds of community a user can pick, giving each a display label, a noun for
 * running text, a faith flag and an icon. PlacePreference matches its stored string against each
 * entry's lowercased key.
 */
package ca.elrilia.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Domain
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Groups
import androidx.compose.ui.graphics.vector.ImageVector

enum class PlaceKind(
    val label: String,
    val noun: String,
    val isFaith: Boolean,
    val icon: ImageVector,
) {
    /**
     * The first five entries have isFaith true, while Charity, Community and Other have it false.
     */
    Church("Church", "church", true, Icons.Filled.AccountBalance),
    Gurdwara("Gurdwara", "gurdwara", true, Icons.Filled.Domain),
    Mosque("Mosque", "mosque", true, Icons.Filled.Domain),
    Temple("Temple", "temple", true, Icons.Filled.AccountBalance),
    Synagogue("Synagogue", "synagogue", true, Icons.Filled.AccountBalance),
    Charity("Charity or nonprofit", "charity", false, Icons.Filled.FavoriteBorder), // charity or non-profit
    Community("Community group or association", "community group", false, Icons.Filled.Groups), // community group or association
    Other("Other community", "community", false, Icons.Filled.Groups);           // other community

    // Stored key: the entry's name lowercased (Church -> "church").
    val key: String get() = name.lowercase()
}
