/*
 * Renders the body of a card for one star's share, placed inside the caller's Column. A header row
 * shows the avatar, the name, a status line and, right-aligned, the total amount and its
 * percentage. Below it, a rounded bar visualises that percentage, and a line for the latest entry
 * follows only when there is one. The star itself may be null, while the share always supplies the
 * name, follow state, amount and percent.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.data.Format
import com.dorvovia.starledger.data.Star
import com.dorvovia.starledger.data.StarShare
import com.dorvovia.starledger.ui.theme.Brand

/**
 * As a ColumnScope extension it can only be called inside a Column, whose vertical stacking places
 * the row, bar and latest line one under another.
 */
@Composable
@Suppress("FunctionNaming")
internal fun ColumnScope.StarCardContent(
    star: Star?,
    share: StarShare,
    latest: String,
    count: Int
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null star gives an empty avatar string, and the share name is passed alongside it.
        StarAvatarImage(star?.avatar ?: "", share.name, 44)
        Spacer(Modifier.width(13.dp))
        Column(Modifier.weight(1f)) {
            Text(share.name, color = Brand.ink, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, maxLines = 1)
            Spacer(Modifier.height(4.dp))
            // Followed shares show the follow date as yyyy.MM.dd with the entry count; unfollowed
            // ones show the deleted label with the count.
            val suffix = if (share.followed) {
                "已关注 ${Format.formatDate(star?.followAt, "yyyy.MM.dd")} · $count 笔"
            } else {
                "已删除 · $count 笔"
            }
            Text(suffix, color = Brand.grayText, fontSize = 11.sp, maxLines = 1)
        }
        Spacer(Modifier.width(10.dp))
        Column(horizontalAlignment = Alignment.End) {
            Text(
                Format.formatAmount(share.totalAmount),
                color = if (share.followed) Brand.leaf else Brand.grayText,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
                style = TextStyle(fontFeatureSettings = "tnum"),
                letterSpacing = (-0.3).sp
            )
            Spacer(Modifier.height(3.dp))
            Text("${share.percent}%", color = Brand.grayText, fontSize = 10.sp)
        }
    }
    Spacer(Modifier.height(12.dp))
    // Share bar: full-width track with a fill proportional to the percentage
    Box(
        Modifier.fillMaxWidth()
            .height(7.dp)
            .clip(CircleShape)
            .background(Brand.leafSoft)
    ) {
        // The fill fraction is percent over 100, clamped: 37 gives 0.37, 120 gives 1 and -5 gives
        // 0.
        Box(
            Modifier.fillMaxWidth((share.percent / 100f).coerceIn(0f, 1f))
                .height(7.dp)
                .clip(CircleShape)
                .background(Brand.leaf)
        )
    }
    // The spacer sits inside the check, so a blank latest value leaves no trailing gap.
    if (latest.isNotBlank()) {
        Spacer(Modifier.height(8.dp))
        Text("最近 · $latest", color = Brand.grayText, fontSize = 10.sp, maxLines = 1)
    }
}
