/*
 * Defines a light and a dark colour palette, three font families with text-style helpers built
 * from an integer size, and a set of small Compose widgets styled with them. ElriliaTheme picks a
 * palette and provides it through LocalPalette. Every widget reads its colours through the colors
 * getter, so it must be composed under that provider to follow the chosen palette, or it gets the
 * light one. parseHex strips an optional "#", parses the rest as base-16 and ORs in full alpha, so
 * "#336699" gives 0xFF336699. Text that won't parse falls back to a fixed colour.
 */
package ca.elrilia.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---- Light palette -------------------------------------------------------
val LightPalette = Palette(
    Color(0xFFF6F1E7),
    Color(0xFFFFFDF8),
    Color(0xFFEDE6D8),
    Color(0xFFD9CFBD),
    Color(0xFF1F1B16),
    Color(0xFF5C5346),
    Color(0xFF1F4D3F),
    Color(0xFFF6F1E7),
    Color(0xFFE1EBE4),
    Color(0xFF1E6B47),
    Color(0xFFB3261E),
    Color(0xFFF8E3E0),
    Color(0xFF9B2018),
    Color(0xFFE4ECF3),
    Color(0xFF24496B)
)

// ---- Dark palette --------------------------------------------------------
val DarkPalette = Palette(
    Color(0xFF16130F),
    Color(0xFF1F1B16),
    Color(0xFF110F0C),
    Color(0xFF3A332A),
    Color(0xFFEFE6D6),
    Color(0xFFB5A993),
    Color(0xFF8CCFAE),
    Color(0xFF10221B),
    Color(0xFF1E2E27),
    Color(0xFF7FD1A4),
    Color(0xFFFF8A70),
    Color(0xFF331715),
    Color(0xFFFF9C8F),
    Color(0xFF16222E),
    Color(0xFF9CC3E6)
)

// Type families: Fraunces (headings) / Atkinson (body) / Plex Mono.
val Fraunces = FontFamily(
    Font(R.font.fraunces, FontWeight.Normal),
    Font(R.font.fraunces, FontWeight.SemiBold)
)
/**
 * Only the Normal and Bold weights are mapped to files, so sans and mono styles should ask for one
 * of those two weights.
 */
val Atkinson = FontFamily(
    Font(R.font.atkinson_regular, FontWeight.Normal),
    Font(R.font.atkinson_bold, FontWeight.Bold)
)
/**
 * PlexMono has one Normal face, which is why mono takes no weight.
 */
val PlexMono = FontFamily(Font(R.font.plex_mono, FontWeight.Normal))

/** Heading (Fraunces). */
fun serif(size: Int, weight: FontWeight = FontWeight.Normal) = TextStyle(
    fontFamily = Fraunces, fontSize = size.sp, fontWeight = weight, lineHeight = (size * 1.15).sp
)

/** Body / UI (Atkinson). */
fun sans(size: Int = 18, weight: FontWeight = FontWeight.Normal) = TextStyle(
    fontFamily = Atkinson, fontSize = size.sp, fontWeight = weight, lineHeight = (size * 1.35).sp
)

/**
 * Unlike serif (line height is 1.15× size, so 20 gives 23sp) and sans (1.35×, so 18 gives 24.3sp),
 * mono sets no line height and keeps the default.
 */
fun mono(size: Int = 14) = TextStyle(fontFamily = PlexMono, fontSize = size.sp)

/**
 * The default is LightPalette, which applies when no ElriliaTheme is above the caller. Since
 * this is static, swapping the palette recomposes everything under the provider.
 */
val LocalPalette = staticCompositionLocalOf { LightPalette }

/**
 * dark follows the system setting unless the caller passes it. Only the palette is switched here;
 * fonts come from the style helpers, not from a theme.
 */
@Composable
fun ElriliaTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // Palette-switched theme; tokens are read via LocalPalette.
    CompositionLocalProvider(
        LocalPalette provides (if (dark) DarkPalette else LightPalette),
        content = content
    )
}

/**
 * A composable-only read of the nearest provided palette, so it can't be used outside composition.
 */
val colors: Palette @Composable get() = LocalPalette.current

/** Parses "#RRGGBB" hex, falling back to a default colour when it can't be read. */
fun parseHex(hex: String): Color = Color(
    (0xFF000000 or (hex.trim().removePrefix("#").toLongOrNull(16) ?: 0x7A1F2B))
)

/** Primary button: full width, brand fill, 14dp radius, 56dp min height; disabled is drawn at 50% opacity. */
@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // Modifier order matters: clip comes before background so the fill and ripple are rounded.
    // alpha wraps the background and text so a disabled button dims as a whole. clickable(enabled
    // = false) makes taps do nothing while still drawing.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(14.dp))
            .alpha(if (enabled) 1f else 0.5f)
            .background(colors.brand)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // onBrand is the text colour meant to sit on the brand fill.
        Text(text, color = colors.onBrand, style = sans(18, FontWeight.Bold), textAlign = TextAlign.Center)
    }
}

/** Secondary button: outlined in the line colour, ink text. */
@Composable
fun SecondaryButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The border takes the same 14dp shape as the clip so the outline and ripple line up. Unlike
    // PrimaryButton there is no enabled state, so it is always clickable.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(14.dp))
            .border(BorderStroke(1.5.dp, colors.line), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = colors.ink, style = sans(18, FontWeight.Bold), textAlign = TextAlign.Center)
    }
}

/** Initials from the first letters of up to two capitalised words in the name. */
fun initials(name: String): String =
    name.split(" ")
        .filter { it.firstOrNull()?.isUpperCase() == true }
        .take(2)
        .mapNotNull { it.firstOrNull() }
        .joinToString("")

/** A ring circle with the name's initials in a serif. */
@Composable
fun Seal(name: String, color: Color, size: Dp = 48.dp) {
    Box(
        modifier = Modifier.size(size).border(1.5.dp, color, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // Font size scales with the circle: 48dp gives 48 × 0.34 = 16.32, cut to 16sp. initials
        // keeps only words starting with an uppercase letter, so "the Food Bank" shows "FB". Empty
        // pieces from double spaces have no first letter and are dropped.
        Text(initials(name), color = color, style = serif((size.value * 0.34).toInt(), FontWeight.SemiBold))
    }
}

/** Pill badge with a check icon; reads "Verified charity" when registered, otherwise "Verified". */
@Composable
fun VerifiedBadge(registered: Boolean) {
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(colors.brandSoft)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null content description leaves the check out of accessibility, because the text
        // beside it already says "Verified".
        Icon(
            Icons.Filled.Check, null,
            modifier = Modifier.size(14.dp), tint = colors.verified
        )
        // The two leading spaces are the gap between the icon and the word, since the Row has no
        // spacing of its own.
        Text(
            "  " + if (registered) "Verified charity" else "Verified",
            color = colors.verified, style = sans(14, FontWeight.Bold), maxLines = 1
        )
    }
}

/** Texts more than one screen shows. */
object Strings {
    const val EMAIL = "Email"
}

/** A surface card holding a form's fields, with an optional heading. */
@Composable
fun FormCard(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    // Padding comes last so the 16dp inset sits inside the border. spacedBy puts 12dp between the
    // heading and each child.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(colors.surface)
            .border(BorderStroke(1.dp, colors.line), RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // With a null title no heading is drawn and the content starts at the top.
        title?.let { Text(it, style = sans(17, FontWeight.Bold), color = colors.ink) }
        content()
    }
}

/** A problem to show, on the error tone. */
@Composable
fun ErrorNote(text: String) {
    // Background comes before padding, so the tinted, rounded block takes in the 14dp padding
    // around the text.
    Text(
        text, color = colors.err, style = sans(16),
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(colors.errBg).padding(14.dp)
    )
}

/** A tappable line of text, in the brand colour unless told otherwise. */
@Composable
fun Tap(text: String, color: Color = colors.brand, onClick: () -> Unit) {
    // clickable comes before padding, so the 10dp above and below are part of the tap target. The
    // clip rounds the ripple.
    Text(
        text, color = color, style = sans(17, FontWeight.Bold),
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(vertical = 10.dp)
    )
}

/** A number between minus and plus buttons, kept inside [range]. */
@Composable
fun Stepper(value: Int, range: IntRange, onChange: (Int) -> Unit, label: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weighted label box takes the leftover width and pushes the two buttons to the right
        // edge.
        Box(Modifier.weight(1f)) { label() }
        // Each button offers the value one step away and is enabled only if that value is in
        // range. With range 1..5 and value 5, minus sends 4, while plus would send 6, so it is
        // greyed and ignores taps. onChange therefore only ever gets in-range values, but the
        // value passed in is not checked.
        listOf("−" to value - 1, "+" to value + 1).forEach { (sign, next) ->
            val ok = next in range
            Box(
                Modifier.size(44.dp).clip(CircleShape).background(if (ok) colors.brandSoft else colors.sunk)
                    .clickable(enabled = ok) { onChange(next) },
                contentAlignment = Alignment.Center
            ) { Text(sign, style = sans(22, FontWeight.Bold), color = if (ok) colors.brand else colors.muted) }
        }
    }
}

/** A labelled text field. */
@Composable
fun LabeledField(label: String, value: String, onChange: (String) -> Unit, keyboard: KeyboardType = KeyboardType.Text) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, style = sans(15, FontWeight.Bold), color = colors.ink)
        // The editable field itself. The label above gives its name, so no hint is passed.
        Field(value, onChange, hint = "", keyboard = keyboard)
    }
}

/** How a LabeledField is typed into; without onChange the value only shows. */
enum class InputType(val keyboard: KeyboardType) { None(KeyboardType.Text), Decimal(KeyboardType.Decimal) }

/**
 * Chooses between an editable field and a read-only label and value row, depending on whether
 * onChange is given.
 */
@Composable
fun LabeledField(label: String, value: String, type: InputType, onChange: ((String) -> Unit)? = null) {
    // onChange is smart-cast to non-null here, so this resolves to the editable overload, with the
    // keyboard taken from the InputType.
    if (onChange != null) LabeledField(label, value, onChange, type.keyboard)
    else Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // Read-only form: muted label on the left, bold value pushed to the right by SpaceBetween.
        Text(label, style = sans(16), color = colors.muted)
        Text(value, style = sans(16, FontWeight.Bold), color = colors.ink)
    }
}

/** A switch with its label. */
@Composable
fun FormToggle(label: String, checked: Boolean, note: String?, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, style = sans(17), color = colors.ink)
            // With a null note, only the label shows.
            note?.let { Text(it, style = sans(14), color = colors.muted) }
        }
        // Only the checked track takes the brand colour; every other switch colour stays at the
        // SwitchDefaults values.
        Switch(checked, onChange, colors = SwitchDefaults.colors(checkedTrackColor = colors.brand))
    }
}
