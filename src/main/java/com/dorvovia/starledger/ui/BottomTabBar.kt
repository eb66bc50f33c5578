/*
 * Draws a five-slot bottom navigation bar by stacking four layers in one constrained box: a
 * rounded, shadowed backing, a row of label and click columns, an absolutely offset icon layer,
 * and a raised circular AI button. The label row and the icon layer each place themselves from the
 * same slot width, so tabs 0–1 go to slots 0–1 and tabs 2–3 go to slots 3–4 in both. Slot 2 stays
 * empty for the AI button. Tapping a tab hands its screen to onSelect, and tapping the AI button
 * calls onCreate. The highlighted tab comes only from tabIndex.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import com.dorvovia.starledger.ui.theme.Brand

/**
 * Later children of the BoxWithConstraints scope draw on top of earlier ones, so the icons and the
 * AI button sit above the backing and the row. maxWidth from the scope sets the slot width.
 */
@Composable
internal fun BoxWithConstraintsScope.BottomTabBar(
    tabs: List<TabItem>,
    tabIndex: Int,
    currentScreen: Screen,
    onSelect: (Screen) -> Unit,
    onCreate: () -> Unit
) {
    // 标签序号 → 槽位:中间槽(2)留给 AI 按钮
    fun tabSlot(i: Int): Int = if (i < 2) i else i + 1

    // 两端槽的内容向内收 6dp
    fun tabInset(slot: Int): Dp = when (slot) {
        // With a 72dp slot, the edge labels and icons move 6dp toward the centre: slot 0 shifts
        // right and slot 4 shifts left.
        0 -> 6.dp
        4 -> (-6).dp
        else -> 0.dp
    }

    val navH = 66.dp                    // 导航底板高度
    val navShape = RoundedCornerShape(26.dp)
    // A 360dp maxWidth gives 72dp slots, which match the weight(1f) columns in the row below.
    val slotW = maxWidth / 5
    Box(
        Modifier
            .fillMaxWidth()
            .height(navH)
            .softShadow(22.dp, 26.dp, 10.dp, 0.18f)
            .softShadow(5.dp, 26.dp, 2.dp, 0.09f)
            .clip(navShape)
            .background(Brand.nav)
    )
    // 5 等分槽:承载文字与点击区,中间槽为中心按钮留位。图标层独立绝对定位,与槽位布局解耦;
    // 每槽 clickable 只在自身 weight 区域生效。
    Row(Modifier.fillMaxWidth().height(navH)) {
        for (s in 0..4) {
            // The middle column has no clickable, so only the AI button drawn above it opens the
            // AI entry.
            if (s == 2) {
                Column(
                    Modifier.weight(1f).fillMaxHeight(),
                    Arrangement.Bottom,
                    Alignment.CenterHorizontally
                ) {
                    // This box has the same 38dp height as a tab's icon placeholder, so the "AI
                    // 记账" label lines up with the tab labels.
                    Box(Modifier.size(38.dp))
                    Spacer(Modifier.height(3.dp))
                    Text("AI 记账", color = Brand.navIdleText, fontSize = 10.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(9.dp))
                }
            } else {
                // Skips the middle slot: slot 3 maps to tab 2 and slot 4 maps to tab 3. The row
                // therefore reads tabs 0 to 3 and needs at least four tabs.
                val ti = if (s < 2) s else s - 1
                val tab = tabs[ti]
                val sel = ti == tabIndex
                val edgeShape = when (s) {
                    // Clipping the outer columns to the backing's 26dp corners keeps their click
                    // ripple inside the rounded ends.
                    0 -> RoundedCornerShape(topStart = 26.dp, bottomStart = 26.dp)
                    4 -> RoundedCornerShape(topEnd = 26.dp, bottomEnd = 26.dp)
                    else -> RoundedCornerShape(0.dp)
                }
                Column(
                    Modifier.weight(1f).fillMaxHeight()
                        .clip(edgeShape)
                        .clickable { onSelect(tab.screen) },
                    Arrangement.Bottom,
                    Alignment.CenterHorizontally
                ) {
                    Box(Modifier.size(38.dp))      // 图标位占位
                    Spacer(Modifier.height(3.dp))  // 图标与文字间距
                    Text(
                        tab.label,
                        modifier = Modifier.offset(x = tabInset(s)),
                        color = if (sel) Brand.navOn else Brand.navIdleText,
                        fontSize = 9.sp, fontWeight = if (sel) FontWeight.ExtraBold else FontWeight.Medium
                    )
                    Spacer(Modifier.height(9.dp))
                }
            }
        }
    }
    // 图标层:按 5 等分槽居中定位,两端槽内移 6dp;激活态上浮并加阴影。
    tabs.forEachIndexed { i, tab ->
        val s = tabSlot(i)
        val sel = i == tabIndex
        val inset = tabInset(s)
        // With 72dp slots, slot 3 is at 216 + 17 = 233dp, and slot 0 is at 0 + 17 + 6 = 23dp. A
        // selected icon lifts to −11dp above the bar, and an idle icon sits 4dp down.
        Box(
            Modifier
                .offset(x = s * slotW + (slotW - 38.dp) / 2 + inset, y = if (sel) (-11).dp else 4.dp)
                .size(38.dp)
                .then(if (sel) Modifier.softShadow(14.dp, 14.dp, 7.dp, 0.28f) else Modifier)
                .clip(RoundedCornerShape(14.dp))
                .background(if (sel) Brand.navOn else Color.Transparent),
            contentAlignment = Alignment.Center
        ) { VibeIcon(if (sel) tab.iconActive else tab.icon, tab.label, Modifier.size(if (sel) 18.dp else 17.dp), if (sel) Color.White else Brand.navIdle) }
    }
    // 中心 AI 按钮:在中间槽居中并上浮 28dp,点击打开 AI 录入入口。
    Box(
        Modifier
            .offset(x = 2 * slotW + (slotW - 56.dp) / 2, y = (-28).dp)
            .size(56.dp)
            .softShadow(16.dp, 28.dp, 7.dp, 0.32f)
            .clip(CircleShape)
            .background(Brand.solid)
            .clickable { onCreate() },
        contentAlignment = Alignment.Center
    ) { VibeIcon(VibeGlyph.Sparkle, "AI 快速录入", Modifier.size(26.dp), tint = Brand.onSolid) }
}
