/*
 * Draws VibeGlyph drawable resources as tinted Material icons with a base size of 20 dp, and maps
 * single text symbols to VibeGlyph values. Tinting with Brand.grayText is turned into a
 * translucent Brand.leaf, and any unknown symbol falls back to Sparkle.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.dorvovia.starledger.ui.theme.Brand

/** Resource-backed icon renderer. */
@Composable
fun VibeIcon(
    glyph: VibeGlyph,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    /** Defaults to Brand.leaf; Brand.grayText is rendered as translucent leaf. */
    tint: Color = Brand.leaf,
) {
    // Only an exact Brand.grayText match is remapped, to leaf at 0.72 alpha; all other colors pass
    // through unchanged.
    val resolved = if (tint == Brand.grayText) Brand.leaf.copy(alpha = 0.72f) else tint
    // Because size(20.dp) comes before the caller's modifier, its fixed constraints bound what
    // follows, so a caller's own size call cannot enlarge the icon.
    Icon(
        painter = painterResource(glyph.resId),
        contentDescription = contentDescription,
        modifier = Modifier
            .size(20.dp)
            .then(modifier),
        tint = resolved,
    )
}

/** Maps a text glyph to a VibeGlyph; unknown ones fall back to Sparkle. */
fun glyphIcon(glyph: String): VibeGlyph = when (glyph) {
    "×", "✕" -> VibeGlyph.Close
    "+" -> VibeGlyph.Add
    "←" -> VibeGlyph.KeyboardArrowLeft
    "›" -> VibeGlyph.KeyboardArrowRight
    "↑" -> VibeGlyph.Upload
    "↓" -> VibeGlyph.Download
    "⋯" -> VibeGlyph.MoreHoriz
    "◐" -> VibeGlyph.Palette
    "◍" -> VibeGlyph.Mic
    "★" -> VibeGlyph.StarFilled
    "✦" -> VibeGlyph.Sparkle
    else -> VibeGlyph.Sparkle
}
