/*
 * Renders one square card for the record grid, with a cover on top and a fixed-height info section
 * below. The cover is the first image reference when there is one; otherwise it is a solid color
 * picked from a six-color palette. That palette is derived from the brand's leaf color and chosen
 * by hashing the seed id, so a given seed id keeps the same color. A remembered flag drives the
 * top-right dropdown, and its edit and delete items hand control back to the caller through
 * callbacks.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorvovia.starledger.data.Format
import com.dorvovia.starledger.ui.theme.Brand

/** Generate 6 cover colors derived from the given primary by small hue/saturation/lightness shifts */
internal fun coverColorsFor(primary: Color): List<Color> {
    // Only the hue of the primary color is used; saturation and lightness come from the fixed
    // tables, so every cover stays muted and dark enough for white text.
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(primary.toArgb(), hsv)
    val h = hsv[0]
    val shifts = listOf(0f, 6f, -6f, 3f, -3f, 9f)
    val sats   = listOf(0.45f, 0.38f, 0.33f, 0.42f, 0.36f, 0.30f)
    val lits   = listOf(0.24f, 0.31f, 0.37f, 0.27f, 0.34f, 0.39f)
    // The double modulo wraps negative hues back into 0..360. For example, hue 2 with shift -6
    // gives -4, then 356.
    return shifts.indices.map { i ->
        Color.hsl(((h + shifts[i]) % 360f + 360f) % 360f, sats[i], lits[i])
    }
}

/**
 * The unsigned shift clears the sign bit, so a negative hashCode still yields a non-negative
 * index. For example, hashCode 11 becomes 5, and 5 % 6 picks the sixth color. Equal seeds always
 * map to the same color.
 */
internal fun coverColor(seed: String, covers: List<Color>): Color =
    covers[(seed.hashCode() ushr 1) % covers.size]

/**
 * Takes at most the first ten characters of the trimmed input. If that is seven or more, it drops
 * the first five, so "YYYY-MM-DD..." becomes "MM-DD". Shorter input is returned trimmed but
 * otherwise unchanged.
 */
fun shortDate(value: String): String {
    var d = value.trim().take(10)
    if (d.length >= 7) d = d.substring(5)
    return d
}

/**
 * One square card in the record grid: full-bleed cover (uploaded image if any,
 * else a solid color picked from the seed), a title + amount + tags section
 * below, and a top-right menu.
 */
@Composable
fun RecordGridCard(
    title: String,
    amount: Double,
    dateText: String,
    tags: List<Pair<String, Color>>,
    images: List<String>,
    seedId: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // Holds the dropdown's visibility across recompositions. Only the trigger sets it to true, and
    // both dismissal and item clicks reset it to false.
    var menuOpen by remember { mutableStateOf(false) }
    // Blank or whitespace-only titles fall back to a placeholder, which is used on both the color
    // cover and the info title.
    val displayTitle = title.ifBlank { "未命名" }

    // Keyed on the brand id, so the palette is built once per brand rather than on every
    // recomposition.
    val covers = remember(Brand.current.id) { coverColorsFor(Brand.leaf) }

    // The shadow is applied before the clip so it is drawn outside the rounded bounds. The clip
    // comes before the background and click handling so both the fill and the ripple follow the
    // 22dp corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = 14.dp,
                shape = RoundedCornerShape(22.dp),
                ambientColor = Color(0x14101828),
                spotColor = Color(0x26101828),
            )
            .clip(RoundedCornerShape(22.dp))
            .background(Brand.card)
            .clickable(onClick = onClick),
    ) {
        // ── Cover image (square) ────────────────────────────────────────
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f),
        ) {
            // Only the first reference is shown; any other images are ignored by the card.
            if (images.isNotEmpty()) {
                AppImage(
                    relPath = images.first(),
                    modifier = Modifier.matchParentSize(),
                    size = 180.dp,
                )
            } else {
                // Fallback cover, colored from the seed id rather than the title, so renaming a
                // record does not change its color.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(coverColor(seedId, covers)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = displayTitle,
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 3,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(horizontal = 14.dp),
                    )
                }
            }

            // ── Top-right menu trigger ──────────────────────────────────
            Box(modifier = Modifier.align(Alignment.TopEnd)) {
                // Its own clickable captures taps on the circle, so opening the menu does not also
                // fire the card's onClick.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(Color(0xE6FFFFFF))
                        .clickable { menuOpen = true },
                    contentAlignment = Alignment.Center,
                ) {
                    VibeIcon(
                        VibeGlyph.MoreHoriz,
                        contentDescription = "更多操作",
                        modifier = Modifier.size(16.dp),
                        tint = Brand.inkText,
                    )
                }
                // Placed inside the same wrapper as the trigger, so the popup anchors to that
                // wrapper.
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                ) {
                    // The menu is closed before the callback runs, so it is already dismissed if
                    // the callback navigates or removes the card.
                    DropdownMenuItem(
                        text = { Text("编辑") },
                        onClick = { menuOpen = false; onEdit() },
                    )
                    DropdownMenuItem(
                        text = { Text("删除", color = Brand.dangerRed) },
                        onClick = {
                            menuOpen = false
                            onDelete()
                        },
                    )
                }
            }
        }

        // ── Info section ─────────────────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(88.dp) // Fixed height
                .padding(start = 11.dp, top = 9.dp, end = 11.dp, bottom = 10.dp),
        ) {
            // Limited to one line with an ellipsis, since the info section has a fixed height.
            Text(
                text = displayTitle,
                color = Brand.inkText,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(3.dp))
            // The weighted spacer pushes the date to the right edge and leaves the amount at the
            // left.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = Format.formatAmount(amount),
                    color = Brand.orange,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.weight(1f))
                // Shown verbatim as passed in; a blank value leaves the right side empty.
                if (dateText.isNotBlank()) {
                    Text(
                        text = dateText,
                        color = Brand.grayText,
                        fontSize = 10.sp,
                        maxLines = 1,
                    )
                }
            }
            
            // Spacer to push tags to bottom
            Spacer(Modifier.weight(1f))

            // Category tags pushed to bottom
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Blank names are removed before take(2), so two non-blank tags still show even if
                // blank ones come first. For example, ["", "A", "B", "C"] shows A and B.
                tags.filter { (n, _) -> n.isNotBlank() }.take(2).forEach { (n, c) ->
                    MiniTag(n, c)
                }
            }
        }
    }
}

/**
 * Draws a pill-shaped tag: the 999dp radius rounds the ends fully, and the tag color is used at
 * 10% alpha for the fill and at full strength for the text.
 */
@Composable
private fun MiniTag(text: String, color: Color) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(color.copy(alpha = 0.10f))
            .padding(horizontal = 7.dp, vertical = 2.dp),
    ) {
        Text(
            text = text,
            color = color,
            fontSize = 9.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
