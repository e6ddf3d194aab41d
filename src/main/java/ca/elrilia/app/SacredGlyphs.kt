package ca.elrilia.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource

/** The bottom bars' glyphs; each is a plain placeholder shape (res/drawable-nodpi/glyph_*.png). */
enum class SacredGlyphs(val res: Int) {
    Give(R.drawable.glyph_give),
    Scan(R.drawable.glyph_scan),
    Account(R.drawable.glyph_account),
    Gift(R.drawable.glyph_gift),
    OrganizationPin(R.drawable.glyph_organization_pin),
    Envelope(R.drawable.glyph_envelope),
    House(R.drawable.glyph_house),
}

/** Draws a glyph tinted with the surrounding content colour, so a bar item shows its selected state. */
object ML {
    @Composable
    fun resource(glyph: SacredGlyphs): Painter = painterResource(glyph.res)

    @Composable
    fun Icon(icon: Painter, contentDescription: String?, modifier: Modifier = Modifier) =
        androidx.compose.material3.Icon(icon, contentDescription, modifier)
}
