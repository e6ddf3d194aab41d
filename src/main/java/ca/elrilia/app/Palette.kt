/*
 * Bundles fifteen named colours for one theme: backgrounds, ink, brand tones, and paired
 * background and foreground colours for errors and info.
 */
package ca.elrilia.app

import androidx.compose.ui.graphics.Color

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
)
