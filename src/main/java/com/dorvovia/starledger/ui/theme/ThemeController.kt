/*
 * Persists the chosen palette id in private SharedPreferences and pushes palettes into Brand, both
 * at startup through restore and on user choice through select.
 */
package com.dorvovia.starledger.ui.theme

import android.content.Context
import android.content.SharedPreferences

/**
 * ThemeController —— 主题「选」与「管」层（与 Brand 取色层分开）。
 *
 * Brand 只管「颜色从哪取」（current 调色板）；本对象管：
 *   - 哪套现在在用（theme_id 持久化，可恢复）；
 *   - 选一套：先把 Brand.current 切过去（全 App 即刻重绘），再记到 SharedPreferences。
 *
 * restore(context) 把上次选的调色板恢复到 Brand.current。
 */
object ThemeController {
    private const val KEY = "theme_id"
    private const val PREF = "starledger_settings"

    /** 恢复上次选的调色板。 */
    fun restore(context: Context) {
        // A missing key yields null, which byId maps to Blossom.
        Brand.apply(Palettes.byId(prefs(context).getString(KEY, null)))
    }

    /** 切到某套 + 持久化。实时生效，所有读 Brand.* 的 UI 立即重绘。 */
    fun select(context: Context, palette: ThemePalette) {
        Brand.apply(palette)
        // Brand is switched before saving so the UI updates at once; apply() writes
        // asynchronously, so the stored id can briefly lag behind the visible theme.
        prefs(context).edit().putString(KEY, palette.id).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
}
