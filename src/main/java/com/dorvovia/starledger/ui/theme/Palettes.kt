/*
 * Defines the fixed set of palettes the app can switch between and resolves a stored id back to
 * one of them. Each palette is built positionally: an id, three text fields, then eighteen colours
 * in ThemePalette's constructor order, so reordering arguments silently swaps colour roles. all
 * fixes the order of the five palettes, and byId searches it linearly.
 */
package com.dorvovia.starledger.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Palettes —— 5 套预设调色板。
 *
 * 每套都是「整套自洽」的一组色，不是单取一个 primary。
 * 参数按 ThemePalette 构造函数的顺序依次传入。
 * byId 找不到时回落到 Blossom。
 */
object Palettes {

    /** ① 樱粉 —— 默认色。 */
    val Blossom = ThemePalette(
        "blossom", "樱粉", "BLOSSOM",
        "#FFC9D1 樱花粉铺首屏光斑，文字退到莓红。甜，但读得清。",
        Color(0xFFFFF9FA), Color(0xFFFFF0F4), Color(0xFFFFFFFF),
        Color(0xFFFFF6F9), Color(0xFFFFF0F4), Color(0xFFFFDCE3),
        Color(0xFF23161B), Color(0xFF4C343C), Color(0xFF8A7178),
        Color(0xFFC42A5C), Color(0xFFE85A8C), Color(0xFFFFC9D1),
        Color(0xFFFFF0F4), Color(0xFF8E1239), Color(0xFFFFFFFF),
        Color(0xFFC42A5C), Color(0xFFC8203C), Color(0xFF9A6A0F),
    )

    /** ② 萤绿 */
    val Neon = ThemePalette(
        "neon", "萤绿", "NEON",
        "#9CF4A6 荧光绿，像舞台灯切到绿的那一秒。亮，但不刺。",
        Color(0xFFF7FEFA), Color(0xFFE9FCEC), Color(0xFFFFFFFF),
        Color(0xFFF5FFF7), Color(0xFFE9FCEC), Color(0xFFD8F4DE),
        Color(0xFF0F2318), Color(0xFF34483C), Color(0xFF6C8377),
        Color(0xFF12803A), Color(0xFF3FB863), Color(0xFF9CF4A6),
        Color(0xFFE9FCEC), Color(0xFF0A5C27), Color(0xFFFFFFFF),
        Color(0xFF12803A), Color(0xFFC22A3C), Color(0xFF94620E),
    )

    /** ③ 冰蓝 */
    val Glacier = ThemePalette(
        "glacier", "冰蓝", "GLACIER",
        "#9CEFFF 冰蓝，冷得像光打到青。数据多的时候眼睛不发涩。",
        Color(0xFFF5FEFF), Color(0xFFE8FDFF), Color(0xFFFFFFFF),
        Color(0xFFF3FDFF), Color(0xFFE3FBFF), Color(0xFFCFF2FA),
        Color(0xFF0B1E23), Color(0xFF30474C), Color(0xFF6A8085),
        Color(0xFF0A7086), Color(0xFF29AECC), Color(0xFF9CEFFF),
        Color(0xFFE8FDFF), Color(0xFF05505D), Color(0xFFFFFFFF),
        Color(0xFF0A7086), Color(0xFFC42B3A), Color(0xFF94620E),
    )

    /** ④ 珊瑚 —— 正红，现场感最强。 */
    val Coral = ThemePalette(
        "coral", "珊瑚", "CORAL",
        "#FF3333 正红，现场感最强。大面积用光斑，文字自动退两档。",
        Color(0xFFFFF8F8), Color(0xFFFFECEC), Color(0xFFFFFFFF),
        Color(0xFFFFF7F7), Color(0xFFFFEBEB), Color(0xFFFFD6D6),
        Color(0xFF231616), Color(0xFF4E2C2C), Color(0xFF8B6E6E),
        Color(0xFFD01F1F), Color(0xFFF25555), Color(0xFFFF3333),
        Color(0xFFFFE9E9), Color(0xFF9C0F0F), Color(0xFFFFFFFF),
        Color(0xFFD01F1F), Color(0xFF8E1F13), Color(0xFF9A6209),
    )

    /** ⑤ 蜜橙 */
    val Tangerine = ThemePalette(
        "tanger", "蜜橙", "TANGERINE",
        "#F97316 蜜橙，像应援棒扫过看台的那道光。暖，但不闷。",
        Color(0xFFFFF9F4), Color(0xFFFFEBD9), Color(0xFFFFFFFF),
        Color(0xFFFFF7EF), Color(0xFFFFEBD8), Color(0xFFFFDCC2),
        Color(0xFF241608), Color(0xFF4E382A), Color(0xFF8B7260),
        Color(0xFFC2410C), Color(0xFFEA6C24), Color(0xFFF97316),
        Color(0xFFFFEBD8), Color(0xFF7C2D08), Color(0xFFFFFFFF),
        Color(0xFFC2410C), Color(0xFFC0392B), Color(0xFF94620E),
    )

    /**
     * Only palettes listed here can be found by byId; a palette defined above but left out of this
     * list could never be restored from preferences.
     */
    val all = listOf(Blossom, Neon, Glacier, Coral, Tangerine)

    /**
     * Returns the first palette whose id equals the argument. A null id, which restore passes when
     * nothing is stored yet, or an id no longer present, such as a renamed "tanger", yields
     * Blossom. Ids are the persisted key, so changing one sends users who saved it back to
     * Blossom.
     */
    fun byId(id: String?): ThemePalette = all.firstOrNull { it.id == id } ?: Blossom
}
