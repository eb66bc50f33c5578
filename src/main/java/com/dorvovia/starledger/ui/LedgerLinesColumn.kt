/*
 * Draws each LedgerLine in a group as a full-width tappable row inside the caller's Column, with
 * thin dividers between rows. Each row has a fixed-width dot gutter, a title and subtitle block,
 * and the amount on the right. As a ColumnScope extension, its rows stack directly in the parent
 * column with no wrapper of their own. It keeps no state beyond the remembered click lambda for
 * each line.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorvovia.starledger.ui.theme.Brand

/**
 * 流水行列：圆点 + 标题 / 副标题 + 金额 + 分隔线。
 *
 * - 点击行为集中映射：`line.isShow()` → `onEditShow(id)`，否则 `onEditMerch(id)`；
 *   调用方仅需注入语义化回调。
 * - 圆点色：show → [Brand.leaf] 实心，非 show → [Brand.leaf] 50% 透明度。
 */
@Composable
internal fun ColumnScope.LedgerLinesColumn(
    group: List<LedgerLine>,
    onEditShow: (String) -> Unit,
    onEditMerch: (String) -> Unit,
) {
    // The index is used only to decide whether a divider follows this row. An empty group draws
    // nothing.
    group.forEachIndexed { lineIdx, l ->
        // 点击回调按 (line, callbacks) 缓存，避免每次重组重建。
        val onLineClick = remember(l, onEditShow, onEditMerch) {
            {
                // Only the line's id reaches the callback, not the line itself.
                if (l.isShow) onEditShow(l.id) else onEditMerch(l.id)
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onLineClick)
                .padding(horizontal = 12.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 20.dp gutter keeps every title starting at the same x position, whatever
            // the dot looks like.
            Box(
                Modifier
                    .width(20.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                Box(
                    Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(if (l.isShow) Brand.leaf else Brand.leaf.copy(alpha = 0.5f)),
                )
            }
            // Row measures unweighted children first, so the amount keeps its full width and this
            // column gets what is left. Long titles or subtitles are cut to one line instead of
            // pushing the amount aside.
            Column(
                Modifier.weight(1f),
            ) {
                Text(
                    l.title,
                    color = Brand.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
                Spacer(Modifier.height(3.dp))
                Text(l.sub, color = Brand.grayText, fontSize = 11.sp, maxLines = 1)
            }
            Spacer(Modifier.width(8.dp))
            // The "tnum" feature gives every digit the same width, so amounts in stacked rows line
            // up by digit.
            Text(
                com.dorvovia.starledger.data.Format.formatAmount(
                    l.amount,
                ),
                color = Brand.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                style = TextStyle(fontFeatureSettings = "tnum"),
            )
        }
        // Dividers go only between rows. With 3 lines, lastIndex is 2, so dividers follow rows 0
        // and 1 and none follows the last.
        if (lineIdx < group.lastIndex) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
                    .height(1.dp)
                    .background(Brand.lineSoft),
            )
        }
    }
}
