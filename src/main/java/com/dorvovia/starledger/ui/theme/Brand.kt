/*
 * Holds the active palette as one Compose snapshot state and exposes every app colour as a getter
 * that reads it on each access. Because each getter goes through current, a composable that reads
 * any of them is subscribed to current and recomposes when apply swaps the palette; no colour is
 * cached. Several names are aliases that resolve to the same palette field, such as green, orange
 * and leaf.
 */
package com.dorvovia.starledger.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * Brand —— 全 App 的「当前调色板」共享颜色池。
 *
 * UI 通过 Brand.leaf / Brand.ink / Brand.card ... 这些属性取色，它们都读 `current`：
 *   - 调色板（ThemePalette）→ 一个 `current` 状态，Compose 收听它的地方一改就全换。
 *   - 语义/中性色（危险红/警示琥珀/深色）→ 也跟随 current（一起切）。
 *   - 导航色（Brand.nav / Brand.navOn）→ 同样取自当前调色板。
 * 所以 Brand.leaf 是个读取当前调色板 primary 的 val。
 *
 * 切换 = 只改 `current`，所有读它的地方全部一并重绘。
 */
object Brand {
    /**
     * Starts as Blossom, the same palette Palettes.byId falls back to; the private setter leaves
     * apply as the only way to change it.
     */
    var current by mutableStateOf<ThemePalette>(Palettes.Blossom)
        private set

    /** 应用一套调色板；与当前 id 相同时不重设。 */
    fun apply(p: ThemePalette) {
        // Compares by id, not by object, so a different palette instance that shares the current
        // id is ignored and triggers no recomposition.
        if (p.id != current.id) current = p
    }

    // ── 以下各色都读 current（= 当前调色板）。──
    val leaf: Color get() = current.primary
    val leafMid: Color get() = current.primaryMid
    val lime: Color get() = current.highlight
    val leafSoft: Color get() = current.soft
    val paper: Color get() = current.paper
    val paperDeep: Color get() = current.paperDeep
    val card: Color get() = current.card
    val chipIdle: Color get() = current.chipIdle
    val lineSoft: Color get() = current.line
    val ink: Color get() = current.ink
    val ink2: Color get() = current.ink2
    val grayText: Color get() = current.gray

    // ── 语义状态色，跟随主题整套一起切。──
    val dangerRed: Color get() = current.danger    // 危险红
    val warnAmber: Color get() = current.warn     // 警示琥珀
    val nightBlue: Color get() = current.deep     // 取调色板的 deep
    val solid: Color get() = current.deep         // 实心色（同 nightBlue）
    val onSolid: Color get() = Color.White

    // ── 导航未选中态：primary 加透明度。 ──
    val navIdle: Color get() = current.primary.copy(alpha = 0.68f)
    val navIdleText: Color get() = current.primary.copy(alpha = 0.78f)

    // ── 别名（同样跟随 current） ──
    val nav: Color get() = current.nav
    val navOn: Color get() = current.navOn
    /**
     * Blends 22% of the way from paper toward highlight, recomputed on every read because it is a
     * getter.
     */
    val heroTint: Color get() = lerp(current.paper, current.highlight, 0.22f)
    val green: Color get() = current.primary
    val card2: Color get() = current.card2
    val orange: Color get() = current.primary
    val orangeDeep: Color get() = current.deep
    val gold: Color get() = current.highlight
    val bgLight: Color get() = current.paper
    val inkText: Color get() = current.ink
    val cardWhite: Color get() = current.card
}
