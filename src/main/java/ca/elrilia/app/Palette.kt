package ca.elrilia.app

import androidx.compose.ui.graphics.Color

/**
 * No defaults: every colour must be passed when building a palette.
 */
class Palette(
    val paper: Color,
    val surface: Color,
    val sunk: Color,
    val line: Color,
    val ink: Color,
    val muted: Color,
    val brand: Color,
    val onBrand: Color,
    val brandSoft: Color,
    val verified: Color,
    val stamp: Color,
    val errBg: Color,
    val err: Color,
    val infoBg: Color,
    val info: Color,
) {
    // Other names the screens use for these tones.
    val ink2: Color get() = ink
    val fg: Color get() = ink
    val inkSoft: Color get() = muted
    val muted2: Color get() = muted
    val card: Color get() = surface
    val receipt: Color get() = surface
    val surface2: Color get() = sunk
    val border: Color get() = line
    val border2: Color get() = line
    val receiptBorder: Color get() = line
    val brandTint: Color get() = brandSoft
    val brandBorder: Color get() = brand
    val ok: Color get() = verified
}
