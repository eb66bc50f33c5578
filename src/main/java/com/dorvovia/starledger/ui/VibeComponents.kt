/*
 * Shared Compose building blocks for the app's screens: a blurred drop-shadow modifier, a card
 * built on it, translucent white "glass" buttons and stat tiles, a gradient hero header with
 * optional slots, and a section title row. All colors come from Brand. SoftCard and PageHero put
 * their shadow before the clip in the modifier chain, so the shadow stays outside the rounded
 * shape while the background and content are clipped to it.
 */
package com.dorvovia.starledger.ui

import android.graphics.BlurMaskFilter
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.ui.theme.Brand

/** Draws a blurred rounded-rect shadow behind the content, shifted down by [dy]. */
fun Modifier.softShadow(
    blur: Dp = 16.dp,
    corner: Dp = 24.dp,
    dy: Dp = 4.dp,
    alpha: Float = 0.14f,
    color: Color = Color(0xFF101828)
) = drawBehind {
    drawIntoCanvas { canvas ->
        val paint = Paint().apply {
            // Compose Paint has no mask-filter property, so the framework android.graphics.Paint
            // underneath it is edited directly to take a BlurMaskFilter.
            asFrameworkPaint().apply {
                isAntiAlias = true
                // The alpha parameter replaces whatever alpha the color carries, so Color(0x80...)
                // passed in still draws at the given alpha.
                this.color = color.copy(alpha = alpha).toArgb()
                maskFilter = BlurMaskFilter(blur.toPx(), BlurMaskFilter.Blur.NORMAL)
            }
        }
        val cr = corner.toPx()
        val offset = dy.toPx()
        // The rect is inset 2px on each side and moved down by the offset. With dy = 4.dp at
        // density 2, the offset is 8px, so the rect runs from y = 8 to height + 8 and the blur
        // shows mostly below the content.
        canvas.drawRoundRect(
            left = 2f,
            top = offset,
            right = size.width - 2f,
            bottom = size.height + offset,
            radiusX = cr,
            radiusY = cr,
            paint = paint
        )
    }
}

@Composable
fun SoftCard(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    corner: Dp = 24.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    // The same corner value feeds the clip and the shadow, so the blurred outline matches the
    // card's rounded edge.
    val shape = RoundedCornerShape(corner)
    // Order matters here: softShadow comes before clip, so the shadow is drawn unclipped. Padding
    // comes after background, so the card color fills the padding area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .softShadow(blur = 16.dp, corner = corner, dy = 5.dp, alpha = 0.12f)
            .clip(shape)
            .background(Brand.card)
            .padding(padding)
    ) { content() }
}

@Composable
fun HeroGlassButton(
    glyph: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // clickable follows clip, so the touch ripple is bounded by the 11dp rounded square, not the
    // full 30dp box.
    Box(
        modifier = modifier
            .size(30.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(Color.White.copy(alpha = 0.66f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Only the back-arrow and cross glyphs get fixed spoken descriptions. Any other glyph
        // string is announced as itself.
        VibeIcon(
            glyph = glyphIcon(glyph),
            contentDescription = when (glyph) {
                "←" -> "返回"
                "×" -> "关闭"
                else -> glyph
            },
            modifier = Modifier.size(17.dp),
            tint = Brand.nightBlue
        )
    }
}

@Composable
fun RowScope.HeroGlassStat(
    label: String,
    value: String
) {
    // weight(1f) is available because this is a RowScope extension: several stats in one Row split
    // its width equally. Height is fixed at 52dp, and both texts are held to one line to fit it.
    Column(
        modifier = Modifier
            .weight(1f)
            .height(52.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(Color.White.copy(alpha = 0.68f))
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Text(
            value,
            fontSize = 15.sp,
            color = Brand.nightBlue,
            fontWeight = FontWeight.Bold,
            letterSpacing = (-0.3).sp,
            maxLines = 1
        )
        Spacer(Modifier.height(2.dp))
        Text(
            label,
            fontSize = 9.5.sp,
            color = Brand.nightBlue.copy(alpha = 0.66f),
            maxLines = 1
        )
    }
}

@Composable
fun PageHero(
    eyebrow: String,
    amount: String,
    caption: String,
    modifier: Modifier = Modifier,
    minHeight: Dp = 168.dp,
    navigationIcon: (@Composable RowScope.() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    footer: @Composable ColumnScope.() -> Unit = {}
) {
    val shape = RoundedCornerShape(28.dp)
    // shadow precedes clip so the elevation shadow is not cut off. drawBehind follows clip, so
    // both gradient layers are trimmed to the 28dp corners.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .shadow(
                elevation = 14.dp,
                shape = shape,
                spotColor = Color(0x24101828)
            )
            .clip(shape)
            .drawBehind {
                // The base gradient is centered near the top-right corner, at 88% of width and 2%
                // of height. It runs from lime to heroTint by the halfway stop and stays flat
                // heroTint beyond. For a 300px-wide hero, the center is at x = 264 with a radius
                // of 285px.
                drawRect(
                    brush = Brush.radialGradient(
                        0f to Brand.lime,
                        0.50f to Brand.heroTint,
                        1f to Brand.heroTint,
                        center = Offset(size.width * 0.88f, size.height * 0.02f),
                        radius = size.width * 0.95f
                    )
                )
                // A second soft glow sits toward the lower right. The brush radius equals the
                // circle radius, so the lime fades to fully transparent exactly at the circle's
                // edge and leaves no hard rim.
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(Brand.lime.copy(alpha = 0.40f), Color.Transparent),
                        center = Offset(size.width * 0.76f, size.height * 0.80f),
                        radius = size.width * 0.28f
                    ),
                    radius = size.width * 0.28f,
                    center = Offset(size.width * 0.76f, size.height * 0.80f)
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(18.dp)) {
            // The top row has a fixed 30dp height, matching the HeroGlassButton size, so icon
            // buttons fit without stretching it.
            Row(
                modifier = Modifier.fillMaxWidth().height(30.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 8dp gap is added only when a navigation icon exists, so the eyebrow starts
                // flush left otherwise.
                if (navigationIcon != null) {
                    navigationIcon()
                    Spacer(Modifier.width(8.dp))
                }
                // The weighted eyebrow takes the leftover width, pushing actions to the row's end.
                Text(
                    eyebrow,
                    modifier = Modifier.weight(1f),
                    fontSize = 9.5.sp,
                    color = Brand.nightBlue.copy(alpha = 0.62f),
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.1.sp,
                    maxLines = 1
                )
                actions()
            }
            Spacer(Modifier.height(12.dp))
            Text(
                amount,
                fontSize = 34.sp,
                color = Brand.nightBlue,
                fontWeight = FontWeight.Black,
                letterSpacing = (-1.2).sp,
                maxLines = 1
            )
            Spacer(Modifier.height(4.dp))
            Text(caption, fontSize = 11.5.sp, color = Brand.nightBlue.copy(alpha = 0.72f), maxLines = 1)
            // The footer follows the caption with no spacer, so any gap above it must come from
            // the footer's own content.
            footer()
        }
    }
}

@Composable
fun SectionTitle(
    text: String,
    modifier: Modifier = Modifier,
    trailing: @Composable RowScope.() -> Unit = {}
) {
    // Only vertical padding is applied, so the title aligns with whatever horizontal padding the
    // parent sets.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = 18.dp, end = 0.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text,
            modifier = Modifier.weight(1f),
            fontSize = 13.sp,
            color = Brand.ink,
            fontWeight = FontWeight.Bold
        )
        // Trailing content sits at the far end because the title text takes all remaining width.
        trailing()
    }
}
