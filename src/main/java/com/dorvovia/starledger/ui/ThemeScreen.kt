/*
 * Renders the theme picker as a scrollable list with one card per palette in Palettes.all, a
 * header and a closing note. A card counts as selected when its palette id equals
 * Brand.current.id. Tapping a card passes the palette and the captured Context to
 * ThemeController.select. The card frame, text and badge use Brand colours. ThemeThumb paints its
 * preview only from the card's own palette, so every preview shows its own theme whichever theme
 * is active.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.ui.theme.Brand
import com.dorvovia.starledger.ui.theme.Palettes
import com.dorvovia.starledger.ui.theme.ThemeController
import com.dorvovia.starledger.ui.theme.ThemePalette

/**
 * 主题选择页。主题是个人偏好，不是账本数据，直接交给 ThemeController 切换，不进账本备份。
 */
@Composable
fun ThemeScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once in composable scope, because the onClick lambdas run later, outside composition,
    // where LocalContext.current cannot be read.
    val ctx = LocalContext.current

    Column(modifier.fillMaxSize()) {
        // weight(1f) bounds this column to the outer column's remaining height, which gives
        // verticalScroll a finite viewport to scroll within.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp),
        ) {
            PageHero(
                eyebrow = "APPEARANCE",
                amount = Brand.current.name,
                caption = "当前配色 · 版式与数据都不动",
                modifier = Modifier.padding(top = 8.dp),
                navigationIcon = { HeroGlassButton(glyph = "←", onClick = onBack) },
            ) { }

            SectionTitle("挑一套") { }

            // Cards follow the order of Palettes.all. Selection is plain id equality, so if the
            // current id matches no palette no card is marked, and if two palettes shared an id
            // both would be marked.
            Palettes.all.forEach { p ->
                ThemeCard(
                    palette = p,
                    selected = p.id == Brand.current.id,
                    onClick = { ThemeController.select(ctx, p) },
                )
                Spacer(Modifier.height(10.dp))
            }

            // This adds to the 10dp spacer after the last card, leaving a 20dp gap before the
            // storage note.
            Spacer(Modifier.height(10.dp))
            Text(
                text = "主题只写在系统偏好里，不进账本备份。换手机后重新选一次即可。",
                color = Brand.grayText,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
            Spacer(Modifier.height(28.dp))
        }
    }
}

/**
 * Modifier order matters here. softShadow comes before clip so the shadow is drawn outside the
 * rounded bounds rather than cut off. background and the optional border come after clip so they
 * follow the 22dp corners. clickable sits before padding, so the whole card, including its 14dp
 * inset, takes taps and shows the ripple.
 */
@Composable
private fun ThemeCard(
    palette: ThemePalette,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val cardShape = RoundedCornerShape(22.dp)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            // 选中的卡阴影更高更深，没选的更平。
            .softShadow(
                blur = if (selected) 18.dp else 14.dp,
                corner = 22.dp,
                dy = 5.dp,
                alpha = if (selected) 0.16f else 0.11f,
            )
            .clip(cardShape)
            .background(Brand.card)
            .then(
                if (selected) Modifier.border(1.5.dp, Brand.leaf, cardShape)
                else Modifier
            )
            .clickable(onClick = onClick)
            .padding(14.dp),
    ) {
        // The thumbnail has a fixed 84x104dp size, and the text column's weight(1f) takes the
        // remaining width. The 10dp spacer is always present, but the 22dp badge appears only when
        // the card is selected, so text on unselected cards gets 22dp more room.
        ThemeThumb(palette)
        Spacer(Modifier.width(14.dp))

        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = palette.name,
                    color = Brand.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(7.dp))
                Text(
                    text = palette.en,
                    color = Brand.grayText,
                    fontSize = 10.sp,
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(
                text = palette.desc,
                color = Brand.grayText,
                fontSize = 11.5.sp,
                lineHeight = 17.sp,
            )
        }

        Spacer(Modifier.width(10.dp))
        if (selected) {
            // A 22dp leaf-coloured circle holds a 14dp white check. The content description lets
            // accessibility services announce the active theme.
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(Brand.leaf),
                contentAlignment = Alignment.Center,
            ) {
                VibeIcon(
                    glyph = VibeGlyph.Check,
                    contentDescription = "使用中",
                    modifier = Modifier.size(14.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

/**
 * 一张迷你示意：顶色条 + 正文条 + 一段卡片，用主题自己的色画。
 */
@Composable
private fun ThemeThumb(p: ThemePalette) {
    // Inside the 7dp padding the content area is 70x90dp. The fixed pieces take 30+7+4+4+4+7 =
    // 56dp, so the card row's weight(1f) gets the remaining 34dp.
    Column(
        Modifier
            .size(width = 84.dp, height = 104.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(p.paper)
            .padding(7.dp),
    ) {
        // 顶部「导航条」
        Box(
            Modifier
                .fillMaxWidth()
                .height(30.dp)
                .clip(RoundedCornerShape(7.dp))
                .background(
                    Brush.linearGradient(listOf(p.deep, p.primary, p.primaryMid))
                ),
        )
        Spacer(Modifier.height(7.dp))
        // 标题条
        Box(Modifier.fillMaxWidth(0.72f).height(4.dp)
            .clip(RoundedCornerShape(2.dp)).background(p.ink.copy(alpha = 0.78f)))
        Spacer(Modifier.height(4.dp))
        Box(Modifier.fillMaxWidth(0.46f).height(4.dp)
            .clip(RoundedCornerShape(2.dp)).background(p.gray.copy(alpha = 0.55f)))
        Spacer(Modifier.height(7.dp))
        // 一张卡 + 左侧主色竖线
        Row(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(7.dp))
                .background(p.card)
                .padding(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // After the row's 5dp padding the 12dp accent line is centred in a 24dp-tall space. It
            // uses primary, the same colour as the middle stop of the header gradient.
            Box(Modifier.width(3.dp).height(12.dp)
                .clip(RoundedCornerShape(2.dp)).background(p.primary))
            Spacer(Modifier.width(5.dp))
            // weight(1f) lets this column take the row width left after the 3dp line and 5dp gap.
            // The two 3dp bars are 0.8 and 0.55 of that width, with 3dp between them.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Box(Modifier.fillMaxWidth(0.8f).height(3.dp)
                    .clip(RoundedCornerShape(2.dp)).background(p.ink.copy(alpha = 0.25f)))
                Box(Modifier.fillMaxWidth(0.55f).height(3.dp)
                    .clip(RoundedCornerShape(2.dp)).background(p.primary.copy(alpha = 0.75f)))
            }
        }
    }
}
