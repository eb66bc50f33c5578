/*
 * Renders the whole app as one navigation state machine: the `current` Screen value picks what the
 * Scaffold shows, and every callback passed down only reassigns it. The bottom tab bar appears
 * only while `current` is one of the four tab screens. Sub-screens register a system back handler
 * that leads to a fixed parent. The star list remembers which screen opened it. A toast and the AI
 * entry overlay sit in an outer Box above the Scaffold, and the AI entry can jump straight into a
 * prefilled merch or show form.
 */
package com.dorvovia.starledger.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import com.dorvovia.starledger.data.BackupManager
import com.dorvovia.starledger.data.LedgerStore
import com.dorvovia.starledger.data.Stats

@Composable
fun StarLedgerApp(store: LedgerStore, stats: Stats, backup: BackupManager) {
    // Held with plain remember, so the current screen is not saved across activity recreation,
    // unlike the two filters below, which use rememberSaveable with FilterState.Saver.
    var current by remember { mutableStateOf<Screen>(Screen.Home) }
    var toast by remember { mutableStateOf<String?>(null) }
    var aiEntryOpen by remember { mutableStateOf(false) }
    val appContext = LocalContext.current
    // Written by openStarList just before switching screens, and read both by the back handler and
    // by StarListScreen's onBack, so both return to the same origin.
    var starListBack by remember { mutableStateOf<Screen>(Screen.Home) }
    // The merch and show filters are kept here rather than inside their screens, so leaving a tab
    // and coming back keeps the chosen filter.
    var merchFilter by rememberSaveable(stateSaver = FilterState.Saver) { mutableStateOf(FilterState()) }
    var showFilter by rememberSaveable(stateSaver = FilterState.Saver) { mutableStateOf(FilterState()) }
    val tabs = listOf(
        TabItem("首页", Screen.Home, VibeGlyph.Home, VibeGlyph.Home),
        TabItem("周边", Screen.Merch, VibeGlyph.StarOutline, VibeGlyph.Star),
        TabItem("演出", Screen.Show, VibeGlyph.FavoriteBorder, VibeGlyph.Favorite),
        TabItem("我的", Screen.Profile, VibeGlyph.Person, VibeGlyph.Person),
    )
    // indexOfFirst gives -1 for any non-tab screen, such as Detail or MerchForm, and that -1 is
    // what hides the bottom bar.
    val tabIndex = tabs.indexOfFirst { it.screen == current }
    // Where the system back action leads; top-level tabs have no target
    val backTarget = when (val c = current) {
        // Returns to whichever screen opened the list, Home or Profile, as recorded in
        // starListBack.
        Screen.StarList -> starListBack
        Screen.Theme -> Screen.Profile
        is Screen.Detail -> Screen.Home
        is Screen.RecordDetail -> if (c.kind == RecordKind.MERCH) Screen.Merch else Screen.Show
        is Screen.MerchForm -> Screen.Merch
        is Screen.ShowForm -> Screen.Show
        else -> null
    }
    // BackHandler is composed only when there is a target, so on the four tab screens a back press
    // keeps the default system behaviour.
    backTarget?.let {
        BackHandler { current = it }
    }
    // The lambda is remembered once, and it sets starListBack before current, so the back target
    // is already correct when the StarList screen recomposes.
    val openStarList = remember {
        { from: Screen ->
            starListBack = from
            current = Screen.StarList
        }
    }

    // The outer Box lets SaveToast and GlobalAiEntry draw on top of the Scaffold and its bottom
    // bar.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    Scaffold(
        bottomBar = {
            if (tabIndex >= 0) {
                BoxWithConstraints(
                    Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(start = 14.dp, top = 22.dp, end = 14.dp, bottom = 12.dp)
                ) {
                    // The centre create action opens the AI entry overlay instead of a form.
                    BottomTabBar(
                        tabs = tabs,
                        tabIndex = tabIndex,
                        currentScreen = current,
                        onSelect = { current = it },
                        onCreate = { aiEntryOpen = true },
                    )
                }
            }
        },
        containerColor = themeBackgroundColor(),
    ) { padding ->
        val m = Modifier.padding(padding)
        // Callbacks are wrapped in remember to keep the same lambda across recompositions; the
        // ones that read `screen` use remember(screen), so they capture the record currently
        // shown.
        when (val screen = current) {
            Screen.Home -> HomeScreen(stats = stats, store = store, modifier = m, onOpenStars = remember { { openStarList(Screen.Home) } }, onOpenDetails = remember { { f -> current = Screen.Detail(f) } })
            Screen.Merch -> MerchScreen(stats, store, merchFilter, onFilterChange = { merchFilter = it }, modifier = m, onCreate = remember { { current = Screen.MerchForm() } }, onEdit = remember { { id -> current = Screen.MerchForm(editId = id) } }, onOpenDetail = remember { { id -> current = Screen.RecordDetail(RecordKind.MERCH, id) } })
            Screen.Show -> ShowScreen(stats, store, showFilter, onFilterChange = { showFilter = it }, modifier = m, onCreate = remember { { current = Screen.ShowForm() } }, onEdit = remember { { id -> current = Screen.ShowForm(editId = id) } }, onOpenDetail = remember { { id -> current = Screen.RecordDetail(RecordKind.SHOW, id) } })
            Screen.Profile -> ProfileScreen(store, backup, m, onOpenStarList = remember { { openStarList(Screen.Profile) } }, onOpenTheme = remember { { current = Screen.Theme } })
            Screen.StarList -> StarListScreen(store, stats, m, onBack = remember { { current = starListBack } })
            Screen.Theme -> ThemeScreen(onBack = remember { { current = Screen.Profile } }, modifier = m)
            is Screen.Detail -> DetailScreen(
                stats,
                store,
                screen.filter,
                m,
                onEditMerch = remember { { id -> current = Screen.MerchForm(editId = id) } },
                onEditShow = remember { { id -> current = Screen.ShowForm(editId = id) } },
                onBack = remember { { current = Screen.Home } },
            )
            is Screen.RecordDetail -> RecordDetailScreen(
                store = store,
                kind = screen.kind,
                id = screen.id,
                modifier = m,
                onEdit = remember(screen) {
                    {
                        // The record kind picks the form, e.g. RecordDetail(SHOW, 7) leads to
                        // ShowForm(7), and any kind other than MERCH counts as a show.
                        current = if (screen.kind == RecordKind.MERCH) {
                            Screen.MerchForm(screen.id)
                        } else {
                            Screen.ShowForm(screen.id)
                        }
                    }
                },
                onBack = remember(screen) {
                    {
                        current = if (screen.kind == RecordKind.MERCH) Screen.Merch else Screen.Show
                    }
                },
                onDeleted = remember(screen) {
                    {
                        // After a delete, control goes to the same list tab that back would, so
                        // the removed record is never shown again.
                        current = if (screen.kind == RecordKind.MERCH) Screen.Merch else Screen.Show
                    }
                },
            )
            is Screen.MerchForm -> MerchFormScreen(store, m, editId = screen.editId, presetStarId = screen.starId, initialFields = screen.initialFields, onBack = remember { { current = Screen.Merch } }, onSaved = remember { { toast = "周边已保存"; current = Screen.Merch } })
            is Screen.ShowForm -> ShowFormScreen(store, m, editId = screen.editId, presetStarId = screen.starId, initialFields = screen.initialFields, initialExpenses = screen.initialExpenses, initialOccurrences = screen.initialOccurrences, onBack = remember { { current = Screen.Show } }, onSaved = remember(screen) {
                {
                    // Three prefilled occurrences give "已保存 3 场演出"; zero or one gives the
                    // single-show message.
                    toast = if (screen.initialOccurrences.size > 1) "已保存 ${screen.initialOccurrences.size} 场演出" else "演出已保存"
                    current = Screen.Show
                }
            })
        }
    }
        // The 96 dp bottom padding lifts the toast above the floating tab bar, and dismissing it
        // clears the message so it is not shown again.
        SaveToast(message = toast, onDismiss = remember { { toast = null } }, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp))
        // The overlay stays composed until its onDismiss clears aiEntryOpen.
        if (aiEntryOpen) {
            GlobalAiEntry(
                context = appContext,
                store = store,
                onClose = remember { { aiEntryOpen = false } },
                onApply = remember {
                    { kind, fields, expenses, occurrences ->
                        current = if (kind == "show") {
                            // Only the exact string "show" opens a show form; any other kind falls
                            // through to a merch form. Both forms are opened without an edit id,
                            // so they create a new prefilled record.
                            Screen.ShowForm(initialFields = fields, initialExpenses = expenses, initialOccurrences = occurrences)
                        } else {
                            Screen.MerchForm(initialFields = fields)
                        }
                    }
                },
                onMessage = remember { { message -> toast = message } },
            )
        }
    }
}

/**
 * Uses the theme's background colour as the Scaffold container, so the colour follows the active
 * colour scheme.
 */
@Composable
private fun themeBackgroundColor() = MaterialTheme.colorScheme.background
