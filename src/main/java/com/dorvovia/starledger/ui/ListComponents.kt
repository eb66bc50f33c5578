/*
 * Small pieces shared by the star list screens: a round star avatar with a name-initial fallback,
 * the empty-state mascot, and a soft underline modifier for text links. All colours come from
 * Brand, so they follow the active palette.
 */
package com.dorvovia.starledger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvovia.starledger.ui.theme.Brand

/**
 * 明星头像：size dp 的圆形。有头像时显示图片，空字符串时显示名字首字。
 */
@Composable
internal fun StarAvatarImage(avatar: String, name: String, size: Int) {
    val circle = Modifier.size(size.dp).clip(CircleShape)
    if (avatar.isNotBlank()) {
        AppImage(avatar, circle, size = size.dp)
    } else {
        // An empty name gives an empty circle.
        Box(circle.background(Brand.leafSoft), contentAlignment = Alignment.Center) {
            Text(name.take(1), color = Brand.leaf, fontSize = (size * 0.4f).sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}

/**
 * 空状态吉祥物：浅色圆底上一颗星，居中于 modifier 给的区域；spark 时右上角再点一颗闪光。
 */
@Composable
internal fun Mascot(spark: Boolean, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(Brand.leafSoft),
            contentAlignment = Alignment.Center,
        ) {
            VibeIcon(VibeGlyph.StarFilled, contentDescription = null, tint = Brand.leaf)
        }
        if (spark) {
            VibeIcon(VibeGlyph.Sparkle, contentDescription = null, modifier = Modifier.offset(x = 28.dp, y = (-26).dp), tint = Brand.gold)
        }
    }
}

/**
 * 文字链接下方的柔和下划线：主色 35% 透明度、2dp 高的圆角条，贴着内容底边画。
 */
internal fun Modifier.softUnderline(): Modifier = drawBehind {
    val h = 2.dp.toPx()
    drawRoundRect(
        color = Brand.leaf.copy(alpha = 0.35f),
        topLeft = Offset(0f, size.height - h),
        size = Size(size.width, h),
        cornerRadius = CornerRadius(h / 2),
    )
}
