/*
 * Entry activity: it restores the theme and settings, gets the ledger store, builds the stats and
 * backup helpers on that store, then hands control to the Compose startup content.
 */
package com.dorvovia.starledger

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.dorvovia.starledger.data.BackupManager
import com.dorvovia.starledger.data.LedgerStore
import com.dorvovia.starledger.data.Stats
import com.dorvovia.starledger.ui.SettingsController
import com.dorvovia.starledger.ui.theme.ThemeController

// ── 入口 ─────────────────────────────────────────
class MainActivity : ComponentActivity() {
    // 本 Activity 持有的数据层实例
    lateinit var store: LedgerStore
    lateinit var stats: Stats
    lateinit var backup: BackupManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Taken before the restores, so the measured delay covers theme, settings and store setup.
        val launchTs = System.currentTimeMillis()
        ThemeController.restore(this); SettingsController.restore(this)
        store = LedgerStore.get(this)
        // Both helpers take the store, so it must be assigned first.
        stats = Stats(store); backup = BackupManager(this, store)
        // 恢复与初始化耗时超过 1.5 秒时跳过闪屏
        val skipSplash = System.currentTimeMillis() - launchTs > 1500L
        setContent { StartupContent(skipSplash, this) }
    }
}
