/*
 * Bridges the active Brand palette into MaterialTheme so Material 3 components pick up the same
 * colours as direct Brand reads. StarLedgerTheme reads Brand.current, so switching palettes
 * recomposes it and rebuilds the colour scheme and typography from the new palette.
 */
package com.dorvovia.starledger.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Uses the light scheme for every palette. All surface containers resolve to card except the
 * highest, which uses chipIdle. surfaceDim and surfaceVariant use paperDeep, and outline is gray
 * at 55% opacity.
 */
private fun schemeOf(p: ThemePalette) = lightColorScheme(
    primary = p.primary, onPrimary = Color.White,
    primaryContainer = p.soft, onPrimaryContainer = p.deep,
    secondary = p.primaryMid, onSecondary = Color.White,
    tertiary = p.highlight, onTertiary = p.ink,
    background = p.paper, onBackground = p.ink,
    surface = p.card, onSurface = p.ink, surfaceVariant = p.paperDeep,
    onSurfaceVariant = p.gray, surfaceTint = p.primary,
    error = p.danger, onError = Color.White,
    outline = p.gray.copy(alpha = 0.55f), outlineVariant = p.line,
    surfaceBright = p.card, surfaceContainer = p.card, surfaceContainerHigh = p.card,
    surfaceContainerHighest = p.chipIdle, surfaceContainerLow = p.card,
    surfaceContainerLowest = p.card, surfaceDim = p.paperDeep,
)

@Composable
fun StarLedgerTheme(content: @Composable () -> Unit) {
    val p = Brand.current
    // Keyed on the palette instance, so the scheme is rebuilt only when Brand.apply installs a
    // different palette, not on every recomposition.
    val cs = remember(p) { schemeOf(p) }
    // Typography is keyed on the palette too because bodySmall takes its colour from p.gray; only
    // text sizes and weights stay fixed across palettes.
    val type = remember(p) {
        Typography(
            headlineLarge = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.Bold),
            titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold),
            titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
            bodyLarge = TextStyle(fontSize = 15.sp),
            bodyMedium = TextStyle(fontSize = 13.sp),
            bodySmall = TextStyle(fontSize = 12.sp, color = p.gray),
        )
    }
    MaterialTheme(colorScheme = cs, typography = type, content = content)
}
