/*
 * Describes one color theme: an id, three text labels and Compose colors grouped by role, from
 * background to navigation and warnings.
 */
package com.dorvovia.starledger.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * As a data class, two palettes are equal only when every field matches.
 */
data class ThemePalette(
    val id: String,
    val name: String, val en: String, val desc: String,
    // 背景
    val paper: Color, val paperDeep: Color,
    // 卡片 / 筹码
    val card: Color, val card2: Color, val chipIdle: Color, val line: Color,
    // 字色
    val ink: Color, val ink2: Color, val gray: Color,
    // 品牌 / 强调
    val primary: Color, val primaryMid: Color, val highlight: Color,
    val soft: Color, val deep: Color,
    // 导航栏
    val nav: Color, val navOn: Color,
    // 语义
    val danger: Color, val warn: Color,
)
